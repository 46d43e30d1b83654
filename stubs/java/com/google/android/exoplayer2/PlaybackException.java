// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.PlaybackException.
// Only what the app uses is present (the stand-in player raises none).
package com.google.android.exoplayer2;

/**
 * ExoPlayer's constructor takes a message, cause and error code; this one takes none.
 */
public class PlaybackException extends Exception {
}
