// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.hls.HlsMediaSource.
// Only the members the app and the stand-in player call are present: it carries its media item.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class HlsMediaSource {

    private final MediaItem mediaItem;

    HlsMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public static class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            // ExoPlayer's factory throws for an item with no URI.
            return new HlsMediaSource(mediaItem);
        }
    }
}
