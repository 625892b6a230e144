/*
 * An immutable value that is filled in steps by the nested Builder, which takes the video address
 * and gives every other field a default. build copies the builder's state into a new object. The
 * package-private toMediaInfo then turns it into the cast library's MediaInfo, with metadata
 * holding the title, the subtitle and one WebImage per photo address.
 */
package aplicaciones.paleta.legiondorama.casty;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * The video sent to a cast device: its address, stream, content and media types, title, subtitle
 * and pictures. Built with Builder; CastSessionManager's player turns it into the cast MediaInfo.
 */
public class CastMediaInfo {

    private final String url;
    private final int streamType;
    private final String contentType;
    private final int mediaType;
    private final String title;
    private final String subtitle;
    private final List<String> photoUrls;

    private CastMediaInfo(Builder builder) {
        this.url = builder.url;
        this.streamType = builder.streamType;
        this.contentType = builder.contentType;
        this.mediaType = builder.mediaType;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        // The photo list is copied, so later addPhotoUrl calls on the same builder do not change
        // an object that was already built. Each build call therefore gives an independent list.
        this.photoUrls = new ArrayList<>(builder.photoUrls);
    }

    MediaInfo toMediaInfo() {
        // mediaType chooses the metadata kind, and so which keys the receiver shows. It is a movie
        // unless setMediaType changed it.
        MediaMetadata metadata = new MediaMetadata(mediaType);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        // Each photo address becomes an image on the metadata, in the order addPhotoUrl received
        // it. An empty list sends metadata with no images.
        for (String photoUrl : photoUrls) {
            metadata.addImage(new WebImage(Uri.parse(photoUrl)));
        }
        return new MediaInfo.Builder(url)
                .setStreamType(streamType)
                .setContentType(contentType)
                .setMetadata(metadata)
                .build();
    }

    public static class Builder {
        private final String url;
        /**
         * Used when its setter is never called: a buffered stream, the content-type string shown
         * here, movie metadata, and an empty title and subtitle.
         */
        private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        private String contentType = "videos/mp4";
        private int mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
        private String title = "";
        private String subtitle = "";
        /**
         * Only grows; there is no way to remove a photo once it has been added.
         */
        private final List<String> photoUrls = new ArrayList<>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder addPhotoUrl(String photoUrl) {
            photoUrls.add(photoUrl);
            return this;
        }

        public CastMediaInfo build() {
            return new CastMediaInfo(this);
        }
    }
}
