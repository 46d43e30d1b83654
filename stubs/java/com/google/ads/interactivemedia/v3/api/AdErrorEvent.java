// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdErrorEvent (the type of the
// listener ImaAdsLoader.Builder takes). Only what the app uses is present.
package com.google.ads.interactivemedia.v3.api;

/**
 * Declares no getError, unlike the IMA SDK's interface.
 */
public interface AdErrorEvent {

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
