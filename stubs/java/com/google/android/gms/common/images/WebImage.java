// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage.
// Only the members the app calls are present (see MediaMetadata: nothing reads the image).
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    public WebImage(Uri url) {
    }
}
