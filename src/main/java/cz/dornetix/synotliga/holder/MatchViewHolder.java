/*
 * Shows one match as a card row in a RecyclerView list. It looks up both teams through the app's
 * data manager for names and logos, picks a time, score or live-progress display from the match
 * status, and shows an optional notes row. create inflates the layout and the constructor caches
 * the views and the two status backgrounds. bindDetails rewrites every view on each bind, so a
 * reused holder keeps nothing from its previous match. A click on the main panel passes the last
 * bound match and this holder to the registered listener.
 */
package cz.dornetix.synotliga.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class MatchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The two logo views are public, unlike the other views, so code outside the holder can reach
     * them directly.
     */
    public final ImageView homeLogo;
    public final ImageView awayLogo;
    private final TextView homeNameView;
    private final TextView awayNameView;
    private final TextView statusView;
    private final TextView scoreView;
    private final ProgressBar progressView;
    private final GroupedCardView card;
    private final View divider;
    private final View notesRow;
    private final TextView roundNameView;
    private final TextView noteView;
    private final Drawable liveBackground;
    private final Drawable finishedBackground;
    /**
     * Teams and match hold the values from the last bind; they are null before the first bind, and
     * a team stays null when the data manager has no team for its ID.
     */
    private Team homeTeam;
    private Team awayTeam;
    private Match match;
    private OnClickListener listener;

    public static MatchViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        return new MatchViewHolder(inflater.inflate(R.layout.listitem_match, parent, false));
    }

    private MatchViewHolder(View itemView) {
        super(itemView);
        homeLogo = itemView.findViewById(R.id.home_logo);
        awayLogo = itemView.findViewById(R.id.away_logo);
        homeNameView = itemView.findViewById(R.id.home_name);
        awayNameView = itemView.findViewById(R.id.away_name);
        statusView = itemView.findViewById(R.id.match_status);
        scoreView = itemView.findViewById(R.id.score);
        progressView = itemView.findViewById(R.id.progress);
        card = itemView.findViewById(R.id.card);
        // Margin and corner radius are set once per holder; only the card style changes per bind.
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_sides_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.card_corner_radius));
        divider = itemView.findViewById(R.id.divider);
        notesRow = itemView.findViewById(R.id.notes);
        roundNameView = itemView.findViewById(R.id.title);
        noteView = itemView.findViewById(R.id.note);
        // Both status backgrounds are loaded once here and reused on every bind instead of being
        // reloaded.
        liveBackground = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.live_round, null);
        finishedBackground = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.finished_round, null);
        View mainPanel = itemView.findViewById(R.id.main);
        // Only the main panel reports clicks, not the whole item view.
        mainPanel.setOnClickListener(this);
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public MatchViewHolder setClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Match match, int cardStyle) {
        // Passing null for both round name and note makes bindDetails hide the notes row.
        bindDetails(match, cardStyle, null, null);
    }

    public void bindDetails(Match match, int cardStyle, String roundName, String note) {
        this.match = match;
        card.setCardStyle(cardStyle);
        // findTeam may return null, so each side below has its own fallback branch.
        homeTeam = App.getDataManager().findTeam(match.getHomeId());
        awayTeam = App.getDataManager().findTeam(match.getAwayId());
        if (homeTeam != null) {
            homeNameView.setText(homeTeam.getName());
            Glide.with(homeLogo).load(homeTeam.getLogoUrl()).apply(RequestOptions.fitCenterTransform()).into(homeLogo);
        } else {
            homeNameView.setText(null);
            // Clearing the Glide request stops a logo load started for an earlier match from
            // landing in this view, and setImageBitmap(null) removes the image already shown.
            Glide.with(homeLogo).clear(homeLogo);
            homeLogo.setImageBitmap(null);
        }
        if (awayTeam != null) {
            awayNameView.setText(awayTeam.getName());
            Glide.with(awayLogo).load(awayTeam.getLogoUrl()).apply(RequestOptions.fitCenterTransform()).into(awayLogo);
        } else {
            awayNameView.setText(null);
            Glide.with(awayLogo).clear(awayLogo);
            awayLogo.setImageBitmap(null);
        }

        // Each status branch sets the visibility of all three views, because a reused holder may
        // still show the layout of another status.
        if (match.getStatus() == Match.STATUS_SCHEDULED) {
            scoreView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            scoreView.setText(match.getTimeText());
        } else if (match.getStatus() == Match.STATUS_LIVE) {
            scoreView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            // The score view is hidden here, and its text is also cleared so no old kickoff time
            // remains.
            scoreView.setText(null);
            statusView.setText(match.getScoreText());
            statusView.setBackground(liveBackground);
            progressView.setProgress(match.getProgress());
        } else if (match.getStatus() == Match.STATUS_FINISHED) {
            scoreView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            statusView.setText(match.getScoreText());
            statusView.setBackground(finishedBackground);
        } else {
            scoreView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        // card styles 0 and 3 show no divider
        if (cardStyle == 0 || cardStyle == 3) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty treats null as empty, so the row hides only when both texts are null
        // or empty. For example, round name "A" with a null note shows the row with an empty note
        // line.
        if (TextUtils.isEmpty(roundName) && TextUtils.isEmpty(note)) {
            notesRow.setVisibility(View.GONE);
        } else {
            notesRow.setVisibility(View.VISIBLE);
            roundNameView.setText(roundName);
            noteView.setText(note);
        }

        // Transition names are the decimal home and away team IDs; for example, home ID 7 gives
        // "7".
        ViewCompat.setTransitionName(homeLogo, Integer.toString(match.getHomeId()));
        ViewCompat.setTransitionName(awayLogo, Integer.toString(match.getAwayId()));
    }

    @Override
    public void onClick(View v) {
        // A click before any listener is set is ignored; before the first bind, match is still
        // null.
        if (listener != null) {
            listener.onMatchClicked(match, this);
        }
    }

    public interface OnClickListener {
        void onMatchClicked(Match match, MatchViewHolder holder);
    }
}
