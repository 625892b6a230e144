package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): where media data is read from, made by a Factory.
 */
public interface DataSource {
    interface Factory {
    }
}
