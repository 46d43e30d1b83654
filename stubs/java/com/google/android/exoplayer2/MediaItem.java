// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.MediaItem.
// Only the members the app calls are present; the stand-in player loads no media data and plays
// no ads, so the uri, ad tag and mime type are not kept.
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {

    public static class AdsConfiguration {
    }

    public static class Builder {

        public Builder setUri(Uri uri) {
            return this;
        }

        public Builder setAdTagUri(Uri adTagUri) {
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MediaItem build() {
            return new MediaItem();
        }
    }
}
