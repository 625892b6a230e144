package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cast's MediaMetadata (com.google.android.gms:play-services-cast; a cast device is
 * not rebuilt here, see framework.CastContext): the title and other texts of media to cast.
 */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final int mediaType;
    private final Map<String, String> values = new HashMap<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }
}
