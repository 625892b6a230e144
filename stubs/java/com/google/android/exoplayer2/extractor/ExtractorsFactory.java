package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): makes the readers of media containers.
 */
public interface ExtractorsFactory {
}
