// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ext.ima.ImaAdsLoader.
// Only the members the app calls are present; the stand-in loads and plays no ads.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public class ImaAdsLoader implements AdsLoader {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            return this;
        }

        /**
         * Drops both listeners, which ExoPlayer's IMA loader calls.
         */
        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    public void setPlayer(Player player) {
    }

    public void release() {
    }
}
