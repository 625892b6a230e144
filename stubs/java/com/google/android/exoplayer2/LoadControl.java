package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): decides how much media to buffer; nothing is buffered here.
 */
public interface LoadControl {
}
