// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.ads.AdsLoader.
// Only what the app uses is present (the provider it hands to DefaultMediaSourceFactory).
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.MediaItem;

public interface AdsLoader {

    interface Provider {
        AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration);
    }
}
