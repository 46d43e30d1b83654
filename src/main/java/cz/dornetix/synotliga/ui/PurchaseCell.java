/*
 * List row for a purchasable product, filled from a JSON object: title, price, a description in
 * which a |…| span is shown bold in tick_color, and a checkbox whose tap reports this row's
 * product id. The row does not track the selection itself: setSelectedProduct checks the box only
 * when the given id equals this row's id, so the caller has to update every row. bind has to
 * succeed at least past reading "id" before setSelectedProduct is called.
 */
package cz.dornetix.synotliga.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dornetix.synotliga.R;

import org.json.JSONObject;

public class PurchaseCell extends LinearLayout {

    private CheckBox checkBox;
    private String productId;

    public PurchaseCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public interface SelectionListener {
        void onProductSelected(String productId);
    }

    /**
     * Reports the stored product id; a null listener is ignored.
     */
    private void notifySelected(SelectionListener listener, View buttonView) {
        if(listener != null) {
            listener.onProductSelected(productId);
        }
    }

    public void bind(JSONObject jsonObject, SelectionListener listener) {
        try {
            // getString throws when "id" is missing; the catch below then leaves the whole row
            // unbound.
            productId = jsonObject.getString("id");

            checkBox = findViewById(R.id.checkBox);

            TextView titleText = findViewById(R.id.nameText);
            // optString gives an empty string for missing keys, so title, price and description
            // fall back to blank.
            titleText.setText(jsonObject.optString("title"));

            TextView priceText = findViewById(R.id.priceText);
            priceText.setText(jsonObject.optString("price"));

            // A click listener rather than a checked-change listener, so setSelectedProduct's
            // setChecked does not fire a selection back to the caller.
            checkBox.setOnClickListener(buttonView -> notifySelected(listener, buttonView));

            TextView description = findViewById(R.id.description);
            String descriptionString = jsonObject.optString("text");

            // Text between the first two '|' characters is highlighted
            int first = descriptionString.indexOf("|");
            // Example "Get |Premium| now": first is 4 and the second '|' is at 12, so last becomes
            // 11. Removing the bars gives "Get Premium now", where chars 4 up to 11 (end
            // exclusive) are "Premium". With only one '|', last stays -1 and the text keeps its
            // bar, with no highlight.
            int last = -1;
            if(first >= 0) {
                last = descriptionString.indexOf("|", first + 1);
                if(last >= 0) {
                    last--;
                    descriptionString = descriptionString.replace("|", "");
                }
            }

            SpannableString spannableString = new SpannableString(descriptionString);
            if(first >= 0 && last >= 0) {
                // Color and bold use the same range; flag 0 applies the default span behaviour.
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.tick_color)), first, last, 0);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), first, last, 0);
            }
            description.setText(spannableString);
        } catch (Exception e) {
            // ignored
        }
    }

    public void setSelectedProduct(@Nullable String productId) {
        // An id of null leaves the box unchecked, because equals returns false for null.
        checkBox.setChecked(this.productId.equals(productId));
    }

}
