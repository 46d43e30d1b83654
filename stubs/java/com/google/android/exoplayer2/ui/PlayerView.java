// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.ui.PlayerView.
// Only the members the app calls are present: a FrameLayout holding the video surface; it draws
// no controller of its own (controller views are the children the layout gives it).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private final TextureView surfaceView;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ExoPlayer's view gives a SurfaceView here by default.
        surfaceView = new TextureView(context);
        addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setUseController(boolean useController) {
    }

    public void showController() {
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    }
}
