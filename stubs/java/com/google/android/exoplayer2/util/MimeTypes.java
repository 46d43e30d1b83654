// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.util.MimeTypes.
// Only the members the app uses are present.
package com.google.android.exoplayer2.util;

public class MimeTypes {

    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
}
