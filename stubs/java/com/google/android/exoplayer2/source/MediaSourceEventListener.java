package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): told of the loads of a media source; none happen here.
 */
public interface MediaSourceEventListener {
}
