/*
 * Lets the layout be positioned by fractions of its own size: xFraction or yFraction shifts it by
 * that share of its width or height. When the view has no size yet, the setter stores the fraction
 * and registers a one-shot pre-draw listener that reapplies the latest stored value once layout
 * has happened.
 */
package cz.dornetix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

@Deprecated
public class AnimLinearLayout extends LinearLayout {

    public AnimLinearLayout(Context context) {
        super(context);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnimLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private float xFraction = 0;
    public float getXFraction() { return this.xFraction; }
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    private ViewTreeObserver.OnPreDrawListener preDrawListenerY = null;
    /**
     * Example: width 400 and xFraction -0.5 give translationX -200. While width is 0 only one
     * listener is pending; later calls just update the stored fraction, which the listener reads
     * when it fires.
     */
    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        final int width = this.getWidth();
        if (width == 0) {
            if (preDrawListener == null) {
                preDrawListener =
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Clearing the field before reapplying lets a new listener
                                // register if width is still 0 at that draw; returning true lets
                                // the frame proceed.
                                getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                                preDrawListener = null;
                                setXFraction(AnimLinearLayout.this.xFraction);
                                return true;
                            }
                        };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            this.setTranslationX(width * xFraction);
        }
    }

    private float yFraction = 0;
    public float getYFraction() { return this.yFraction; }
    /**
     * Same deferral as setXFraction, using height, translationY and its own listener field.
     */
    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;

        final int height = this.getHeight();
        if (height == 0) {
            if (preDrawListenerY == null) {
                preDrawListenerY =
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                getViewTreeObserver().removeOnPreDrawListener(preDrawListenerY);
                                preDrawListenerY = null;
                                setYFraction(AnimLinearLayout.this.yFraction);
                                return true;
                            }
                        };
                getViewTreeObserver().addOnPreDrawListener(preDrawListenerY);
            }
        } else {
            this.setTranslationY(height * yFraction);
        }
    }

}
