package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/**
 * Stand-in for the Cast framework's RemoteMediaClient (see
 * com.google.android.gms.cast.framework.CastContext): plays media on the device of a cast session.
 * No cast session is ever made, so nothing is ever loaded.
 */
public class RemoteMediaClient {
    public RemoteMediaClient() {
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
    }
}
