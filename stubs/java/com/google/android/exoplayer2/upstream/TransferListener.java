package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): told of data transfers; none happen here.
 */
public interface TransferListener {
}
