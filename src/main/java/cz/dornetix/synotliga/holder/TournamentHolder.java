/*
 * Shows a single tournament pairing as two team rows, each with a logo, a name and a pair of
 * scores. bind takes the first duel of the first tournament. bindDuel sends opponent 1 with the
 * home scores to the first row and opponent 2 with the away scores to the second, and bindTeam
 * looks up each team id through the data manager.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Duel;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.Tournament;

import java.util.ArrayList;

public class TournamentHolder extends RecyclerView.ViewHolder {

    private final View rootView;

    private TournamentHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    public static TournamentHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new TournamentHolder(inflater.inflate(R.layout.item_tournament, parent, false));
    }

    private void bindDuel(View home, View away, Duel duel) {
        bindTeam(home, duel.getOpponent1Id(), duel.getHomeScores());
        bindTeam(away, duel.getOpponent2Id(), duel.getAwayScores());
    }

    /**
     * scores needs at least two entries: index 0 goes to the row's home-score view and index 1 to
     * its away-score view. When findTeam returns null, nothing in the row is changed.
     */
    private void bindTeam(View container, int teamId, int[] scores) {
        Team team = App.getDataManager().findTeam(teamId);
        if (team != null) {
            ImageView logoView = container.findViewById(R.id.iv_logo);
            TextView nameView = container.findViewById(R.id.tv_team_name);
            TextView homeScoreView = container.findViewById(R.id.tv_home_score);
            TextView awayScoreView = container.findViewById(R.id.tv_away_score);

            nameView.setText(team.getName());
            homeScoreView.setText(Integer.toString(scores[0]));
            awayScoreView.setText(Integer.toString(scores[1]));

            Glide.with(logoView).load(team.getLogoUrl())
                    .apply(RequestOptions.fitCenterTransform())
                    .into(logoView);
        }
    }

    /**
     * Both the tournament list and the first tournament's duel list must be non-empty; later
     * tournaments and duels are not shown.
     */
    public void bind(ArrayList tournaments) {
        ArrayList duels = ((Tournament) tournaments.get(0)).getDuels();

        bindDuel(rootView.findViewById(R.id.first_match_row), rootView.findViewById(R.id.second_match_row), (Duel) duels.get(0));

    }

}
