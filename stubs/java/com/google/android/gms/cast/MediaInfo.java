/*
 * Builder fills one MediaInfo, which build() returns.
 */
package com.google.android.gms.cast;

/**
 * Stand-in for Cast's MediaInfo (com.google.android.gms:play-services-cast; a cast device is not
 * rebuilt here, see framework.CastContext): the media to cast, made by its Builder.
 */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private long streamDuration;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        /**
         * A null or empty content ID is accepted here, unlike Cast's Builder, which throws
         * IllegalArgumentException.
         */
        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            mediaInfo.streamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
