// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdEvent (the type of the
// listener ImaAdsLoader.Builder takes). Only what the app uses is present.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
