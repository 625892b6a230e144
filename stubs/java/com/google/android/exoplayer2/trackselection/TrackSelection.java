package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): a choice of tracks, made by a Factory.
 */
public interface TrackSelection {
    interface Factory {
    }
}
