// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener.
// The app only passes null for it, so no member is present.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
}
