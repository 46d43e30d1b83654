// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.audio.AudioAttributes.
// Only the members the app calls are present; the stand-in player has no audio output.
package com.google.android.exoplayer2.audio;

public class AudioAttributes {

    public static class Builder {

        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        /**
         * ExoPlayer's builder keeps both values; this one drops them.
         */
        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
