/*
 * Clickable frame that dims everything below it with translucent black and, once a hole point is
 * set, clears a circle there so that area shows through. Clearing works because the view renders
 * into its own hardware layer, where CLEAR mode erases the overlay's pixels instead of painting
 * onto the window. The setters do not invalidate, so changes appear on the next draw.
 */
package cz.dornetix.synotliga.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class HintOverlay extends FrameLayout {

    private final int overlayColor = Color.parseColor("#c0000000");
    private Paint paint;
    /**
     * -1 means no hole; the circle is drawn only when both coordinates are zero or more.
     */
    private int holeX = -1;
    private int holeY = -1;
    /**
     * Hole radius in pixels.
     */
    private int holeRadius = 90;

    public HintOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Being clickable makes the overlay consume touches, so views under it do not receive
        // them.
        setClickable(true);
        // Without this, the framework skips onDraw for this layout and neither the dimming nor the
        // hole would be painted.
        setWillNotDraw(false);
        // An offscreen layer is what lets the CLEAR paint cut through the dimming color.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setHole(int x , int y) {
        this.holeX = x;
        this.holeY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // overlay background
        canvas.drawColor(overlayColor);
        if (holeX >= 0 && holeY >= 0) {
            // point hole
            canvas.drawCircle(holeX, holeY, holeRadius, paint);
        }
    }

    public void setRadius(int radius) {
        this.holeRadius = radius;
    }

}
