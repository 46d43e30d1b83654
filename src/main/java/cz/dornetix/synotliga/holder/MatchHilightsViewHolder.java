/*
 * Shows one goal in a match overview: the minute, the scorer and, when there is one, the assisting
 * player. create picks the home or away layout, which must share the same view ids because the
 * constructor looks them up without knowing which was used. bind resolves scorer and assist ids to
 * players through MatchData and applies card style and highlight.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.model.Scorer;
import cz.dornetix.synotliga.ui.GroupedCardView;

public class MatchHilightsViewHolder extends RecyclerView.ViewHolder {

    private final TextView minute;
    private final TextView scorerName;
    private final TextView assistName;
    private final View assistRow;
    private final View highlight;
    private final GroupedCardView card;

    private MatchHilightsViewHolder(View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_base_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.base_corner_diameter));

        highlight = itemView.findViewById(R.id.item_highlight);
        scorerName = itemView.findViewById(R.id.item_scorer);
        assistName = itemView.findViewById(R.id.item_assist);
        assistRow = itemView.findViewById(R.id.item_assist_row);
        minute = itemView.findViewById(R.id.item_description);
    }

    public static MatchHilightsViewHolder create(LayoutInflater inflater, ViewGroup parent, boolean home) {
        int layoutResId = home ? R.layout.match_overview_item_home : R.layout.match_overview_item_away;
        View itemView = inflater.inflate(layoutResId, parent, false);
        return new MatchHilightsViewHolder(itemView);
    }

    public void bind(MatchData match, Scorer scorer, int cardStyle) {

        card.setCardStyle(cardStyle);

        // The player is looked up in the match data by id; a missing player yields null here.
        Player player = match.findPlayer(scorer.getPlayerId());
        // The minute is shown only with a resolved scorer; otherwise both texts are cleared so a
        // recycled row shows no stale goal.
        if (player != null) {
            minute.setText(scorer.getTime());
            scorerName.setText(player.getFullName());
        } else {
            minute.setText(null);
            scorerName.setText(null);
        }

        Player assist = match.findPlayer(scorer.getAssistPlayerId());
        // An unresolved or absent assist hides the whole row and clears its text.
        if (assist != null) {
            assistRow.setVisibility(View.VISIBLE);
            assistName.setText(assist.getFullName());
        } else {
            assistRow.setVisibility(View.GONE);
            assistName.setText(null);
        }

        // no highlight for card styles 0 and 1
        if (cardStyle == 0 || cardStyle == 1)  {
            highlight.setVisibility(View.GONE);
        } else {
            // Every other style value shows the highlight; both branches run so recycled holders
            // are reset.
            highlight.setVisibility(View.VISIBLE);
        }
    }
}
