/*
 * Shows one head-to-head statistic as two counts, each with its own bar, inflated from item_stats
 * by create and filled by bind. bind styles the grouped card, formats both numbers as plain values
 * or percents, scales both bars against their combined total, and marks the larger side with the
 * accent colour and the primary drawable.
 */
package cz.dornetix.synotliga.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class StatsViewHolder extends RecyclerView.ViewHolder {

    private final GroupedCardView card;
    private final View separator;
    private final TextView titleLabel;
    private final TextView leftCountView;
    private final TextView rightCountView;
    private final ProgressBar leftBar;
    private final ProgressBar rightBar;

    private StatsViewHolder(View itemView) {
        super(itemView);

        // The card's margin and corner radius come from dimension resources once per holder; the
        // margin is truncated to whole pixels.
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.small_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.radius));

        separator = itemView.findViewById(R.id.separator);
        titleLabel = itemView.findViewById(R.id.tv_title);
        leftCountView = itemView.findViewById(R.id.tv_left);
        rightCountView = itemView.findViewById(R.id.tv_right);
        leftBar = itemView.findViewById(R.id.pb_left);
        rightBar = itemView.findViewById(R.id.pb_right);
    }

    public static StatsViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new StatsViewHolder(inflater.inflate(R.layout.item_stats, parent, false));
    }

    /**
     * title is a string resource id, not text, so it goes through the setText(int) overload.
     */
    public void bind(int left, int right, int title, boolean percent, int cardStyle) {
        card.setCardStyle(cardStyle);

        titleLabel.setText(title);
        Context context = leftCountView.getContext();
        // The same int goes unchanged into either format resource; percent only chooses which
        // format string is used.
        leftCountView.setText(context.getString((percent ? R.string.percent_value : R.string.number_value), left));
        rightCountView.setText(context.getString((percent ? R.string.percent_value : R.string.number_value), right));

        // Both bars share the sum as their maximum, so their fills stay proportional to each
        // other: left 60 and right 40 give a maximum of 100, with bars at 60 and 40.
        int total = left + right;
        leftBar.setMax(total);
        leftBar.setProgress(left);
        rightBar.setMax(total);
        rightBar.setProgress(right);
        // The larger side gets the accent text and the primary drawable, and the smaller side the
        // secondary ones; 3 against 5 highlights the right. A tie, including 0 against 0, leaves
        // both sides secondary. Every branch sets both colours and both drawables, so nothing
        // carries over from an earlier bind of a recycled holder.
        if (left > right) {
            leftCountView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            rightCountView.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
            leftBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_primary));
            rightBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_secondary));
        } else if (left < right) {
            leftCountView.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
            rightCountView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            leftBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_secondary));
            rightBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_primary));
        } else {
            leftCountView.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
            rightCountView.setTextColor(ContextCompat.getColor(context, R.color.colorTextSecondary));
            leftBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_secondary));
            rightBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.stats_secondary));
        }

        if (cardStyle == 0 || cardStyle == 1) {
            separator.setVisibility(View.GONE);
        }
        else {
            separator.setVisibility(View.VISIBLE);
        }

        separator.setVisibility(View.GONE);
    }
}
