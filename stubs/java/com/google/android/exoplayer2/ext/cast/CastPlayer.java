// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ext.cast.CastPlayer.
// Only the members the app calls are present; the app never builds one (it only releases it).
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.Player;

public class CastPlayer {

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    }

    public void removeListener(Player.Listener listener) {
    }

    public void release() {
    }
}
