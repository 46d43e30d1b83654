// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.source.DefaultMediaSourceFactory.
// Only the members the app calls are present; the stand-in player plays no ads, so the ads
// loader provider and ad view go nowhere.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class DefaultMediaSourceFactory {

    public DefaultMediaSourceFactory(DefaultDataSourceFactory dataSourceFactory) {
    }

    public DefaultMediaSourceFactory setAdsLoaderProvider(AdsLoader.Provider adsLoaderProvider) {
        return this;
    }

    public DefaultMediaSourceFactory setAdViewProvider(PlayerView adViewProvider) {
        return this;
    }
}
