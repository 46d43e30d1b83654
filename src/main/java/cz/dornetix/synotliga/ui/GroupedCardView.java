/*
 * Card that joins with its neighbours into one visual group based on a style: 0 standalone, 1 top,
 * 2 middle, 3 bottom. A style change rewrites the card's own margins, corner radius and content
 * padding, plus its parent's bottom padding. Top and bottom cards use a negative margin equal to
 * the corner radius so their rounded edge overlaps the adjacent card, with matching content
 * padding keeping the content clear. setBaseMargin and setCornerRadius have to be called before
 * setCardStyle, because those values are read only when the style changes.
 */
package cz.dornetix.synotliga.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

public class GroupedCardView extends CardView {

    /**
     * -1 matches no style, so the first setCardStyle call always applies.
     */
    private int cardStyle = -1;

    private int baseMargin = 0;
    /**
     * 4 dp converted to pixels with the system display density.
     */
    private static final int baseMarginPx = (int) (4 * Resources.getSystem().getDisplayMetrics().density);

    private float cornerRadius = 0;

    public GroupedCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseMargin(int margin) {
        this.baseMargin = margin;
    }

    // Changes shape of the card according to style.
    public void setCardStyle(@IntRange(from = 0, to = 3) int style) {
        // Setting the same style again does nothing, so new margin or radius values take effect
        // only on a style change.
        if (style != this.cardStyle) {
            this.cardStyle = style;

            ((View) this.getParent()).setPadding(0, 0, 0, style == 0 ? baseMarginPx : 0);

            // Requires the card to already sit in a parent whose layout params support margins;
            // the params are edited in place.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

            // this style is single in the item list
            if (style == 0) {
                layoutParams.topMargin = baseMargin;
                // The parent's bottom padding of baseMarginPx makes up for the smaller margin.
                // With baseMargin 16 and baseMarginPx 8, the margin is 8 and the padding 8, giving
                // a total gap of 16.
                layoutParams.bottomMargin = baseMargin - baseMarginPx;

                setRadius(cornerRadius);
                setContentPadding(0, 0, 0, 0);
                return;
            }
            // this style is top item from the item list
            else if (style == 1) {
                layoutParams.topMargin = baseMargin;
                // Pulls the next card up by the corner radius so this card's rounded bottom
                // overlaps it; the bottom content padding of the same amount keeps content out of
                // that strip.
                layoutParams.bottomMargin = -(int) this.cornerRadius;
                setRadius(cornerRadius);
                setContentPadding(0, 0, 0, (int) cornerRadius);
                return;
            }
            // mid items
            else if (style == 2) {
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                setRadius(0);
                setContentPadding(0, 0, 0, 0);
                return;
            }
            // end items
            else if (style == 3) {
                // Mirrors the top style: overlaps the previous card by the radius and pads the top
                // by the same amount.
                layoutParams.topMargin = -(int) this.cornerRadius;
                layoutParams.bottomMargin = baseMargin;
                setRadius(cornerRadius);
                setContentPadding(0, (int) cornerRadius, 0, 0);
            }
        }
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }


}
