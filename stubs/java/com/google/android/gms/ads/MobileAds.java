// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds.
// Only the members the app calls are present; no ads SDK is started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
