// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds.
// Only the members the app calls are present; no ads SDK is started, the call is only recorded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static Context initializedContext;

    public static void initialize(Context context) {
        initializedContext = context;
    }

    /**
     * Not in the real class: the context the app started the SDK with, for tests; null before.
     */
    public static Context getInitializedContext() {
        return initializedContext;
    }
}
