/*
 * Shows betting odds for a match as three buttons for home win, draw and away win. The constructor
 * takes the three child blocks of the buttons container by position 0, 1 and 2, so the layout must
 * keep that order. Every button opens the same bet URL, and bind stores the bet and hides the
 * whole container when it is null.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.MatchBet;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.Tools;

public class MatchBetViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout container;
    private final TextView homeName;
    private final TextView awayName;
    private final Button homeButton;
    private final Button drawButton;
    private final Button awayButton;
    private MatchBet bet;

    private MatchBetViewHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.match_bet_buttons_container);

        View homeContainer = container.getChildAt(0);
        View drawContainer = container.getChildAt(1);
        View awayContainer = container.getChildAt(2);

        homeName = homeContainer.findViewById(R.id.item_title);
        homeButton = homeContainer.findViewById(R.id.item_cta);
        homeButton.setOnClickListener(this::onHomeClick);

        // The draw block has no team name, so only its button is looked up.
        drawButton = drawContainer.findViewById(R.id.item_cta);
        drawButton.setOnClickListener(this::onDrawClick);

        awayName = awayContainer.findViewById(R.id.item_title);
        awayButton = awayContainer.findViewById(R.id.item_cta);
        awayButton.setOnClickListener(this::onAwayClick);
    }

    public static MatchBetViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.match_bet_item, parent, false);
        return new MatchBetViewHolder(view);
    }

    private void onHomeClick(View view) {
        openBet();
    }

    private void onDrawClick(View view) {
        openBet();
    }

    private void onAwayClick(View view) {
        openBet();
    }

    /**
     * Reads the bet kept by the last bind; the buttons can only be tapped while the container is
     * visible, which bind allows only for a non-null bet.
     */
    private void openBet() {
        Tools.openUrl(bet.getUrl(), homeButton.getContext());
    }

    public void bind(MatchBet bet, Team homeTeam, Team awayTeam) {

        this.bet = bet;

        if (bet != null) {
            container.setVisibility(View.VISIBLE);
            // With a non-null bet both teams are read, so callers must pass them then.
            homeName.setText(homeTeam.getName());
            awayName.setText(awayTeam.getName());
            // The odds are set as text, so they appear exactly as the bet model formats them.
            homeButton.setText(bet.getHomeOdds());
            drawButton.setText(bet.getDrawOdds());
            awayButton.setText(bet.getAwayOdds());
        } else {
            container.setVisibility(View.GONE);
        }
    }
}
