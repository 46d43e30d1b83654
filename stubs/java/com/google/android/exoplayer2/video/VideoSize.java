// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.video.VideoSize.
// Only the members the app uses are present.
package com.google.android.exoplayer2.video;

public class VideoSize {

    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
