package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): chooses the tracks a player renders.
 */
public abstract class TrackSelector {
}
