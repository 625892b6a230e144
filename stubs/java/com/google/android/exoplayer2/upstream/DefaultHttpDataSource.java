package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer; the served versions lack this API,
 * see SimpleExoPlayer): HTTP data sources and their default timeouts.
 */
public class DefaultHttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;

    private DefaultHttpDataSource() {
    }
}
