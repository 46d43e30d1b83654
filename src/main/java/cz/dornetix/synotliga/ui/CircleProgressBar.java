/*
 * Indeterminate spinner whose drawable is tinted with the secondary_text color when the view is
 * created.
 */
package cz.dornetix.synotliga.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cz.dornetix.synotliga.R;

/**
 * Circle view.
 */
public class CircleProgressBar extends ProgressBar {

    /**
     * Only the XML inflation constructor exists, so the view is meant to be declared in layouts.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    private void initStyle() {
        setIndeterminate(true);

        int tintColor = ContextCompat.getColor(getContext(), R.color.secondary_text);
        Drawable drawable = getIndeterminateDrawable();
        // SRC_ATOP recolors only the drawable's opaque pixels, keeping the spinner's shape and
        // transparency.
        drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
    }

}
