package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): the media a player is prepared with.
 */
public interface MediaSource {
}
