// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.MediaItem.
// Only the members the app calls are present; the stand-in player loads no media data and plays
// no ads, so only the uri is kept (in playbackProperties, as the real item does).
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {

    public final PlaybackProperties playbackProperties;

    MediaItem(Uri uri) {
        playbackProperties = new PlaybackProperties(uri);
    }

    public static class PlaybackProperties {

        public final Uri uri;

        PlaybackProperties(Uri uri) {
            this.uri = uri;
        }
    }

    public static class AdsConfiguration {
    }

    public static class Builder {

        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setAdTagUri(Uri adTagUri) {
            return this;
        }

        /**
         * Ignored here, as is the ad tag; ExoPlayer keeps both in the item.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri);
        }
    }
}
