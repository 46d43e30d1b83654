/*
 * Shows one match as a notification setting row in a card list: the kickoff time, a "home vs away"
 * detail text, and a bell icon tinted for on or off. A round progress spinner can replace the icon
 * while a change is pending. bind resets the loading state, the card style, the texts, the tint
 * and the divider on every call. A click on the main area passes the bound match and this holder
 * to the listener, but only while the row is not loading.
 */
package cz.dornetix.synotliga.holder;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.ui.CircleProgressBar;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final View actionView;
    private final TextView timeView;
    private final ImageView iconView;
    private final CircleProgressBar progressView;
    private final TextView detailView;
    private final GroupedCardView card;
    private final View divider;
    /**
     * Both tint colours are resolved once from resources, so tintIcon only switches between cached
     * ints.
     */
    private final int activeColor;
    private final int inactiveColor;
    private Match match;
    private OnClickListener listener;

    public static NotificationViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new NotificationViewHolder(inflater.inflate(R.layout.listitem_notification, parent, false));
    }

    private NotificationViewHolder(View itemView) {
        super(itemView);
        // The time text goes into the view with ID score in this layout.
        timeView = itemView.findViewById(R.id.score);
        detailView = itemView.findViewById(R.id.detail);
        iconView = itemView.findViewById(R.id.icon);
        progressView = itemView.findViewById(R.id.progress);
        divider = itemView.findViewById(R.id.divider);
        actionView = itemView.findViewById(R.id.main);
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_sides_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.card_corner_radius));
        activeColor = ContextCompat.getColor(itemView.getContext(), R.color.dark_gray_FF444444);
        inactiveColor = ContextCompat.getColor(itemView.getContext(), R.color.gray_FFCCCCCC);
        // The spinner starts hidden and only setLoading shows it.
        progressView.setVisibility(View.INVISIBLE);
        actionView.setOnClickListener(this);
    }

    public NotificationViewHolder setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * While loading, the main area stops taking clicks and the spinner takes the icon's place.
     * INVISIBLE keeps both views' space, so the row does not shift.
     */
    public void setLoading(boolean loading) {
        actionView.setClickable(!loading);
        iconView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    public void bind(Match match, int cardStyle, boolean enabled, boolean loading) {
        this.match = match;
        // setLoading runs first on each bind so a reused holder does not keep another row's
        // loading state.
        setLoading(loading);
        card.setCardStyle(cardStyle);
        final Team homeTeam = App.getDataManager().findTeam(match.getHomeId());
        final Team awayTeam = App.getDataManager().findTeam(match.getAwayId());
        timeView.setText(match.getTimeText());
        // "?" stands in for a team the data manager cannot find, so the format string always gets
        // two names.
        String home = homeTeam != null ? homeTeam.getName() : "?";
        String away = awayTeam != null ? awayTeam.getName() : "?";
        detailView.setText(detailView.getContext().getString(R.string.notification_detail_fmt, home, away));
        tintIcon(enabled);

        // card styles 0 and 3 show no divider
        if (cardStyle == 0 || cardStyle == 3) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SRC_ATOP paints the colour only over the icon's own pixels, keeping its shape.
     */
    public void tintIcon(boolean enabled) {
        if (enabled) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onNotificationClicked(match, this);
        }
    }

    public interface OnClickListener {
        void onNotificationClicked(Match match, NotificationViewHolder holder);
    }
}
