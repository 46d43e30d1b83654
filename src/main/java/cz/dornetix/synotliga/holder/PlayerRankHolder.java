/*
 * Shows one row of a player ranking: the formatted rank, the player name, the goal count, and the
 * player's team name and logo looked up through the data manager. The screen width in dp is read
 * once at construction. It decides whether the team name view gets a fixed width and which of the
 * team's short, normal or full names is shown. Each bind also sets the card style and shows or
 * hides the divider.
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
import cz.dornetix.synotliga.model.PlayerRank;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.tools.Tools;

public class PlayerRankHolder extends RecyclerView.ViewHolder {

    private final TextView rankView;
    private final TextView goalsView;
    private final TextView playerNameView;
    private final TextView teamNameView;
    private final GroupedCardView card;
    private final ImageView teamLogoView;
    private final View divider;
    /**
     * Width in dp, read once when the holder is created, not on each bind.
     */
    private final int screenWidthDp;

    public static PlayerRankHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.listitem_player_rank, parent, false);
        return new PlayerRankHolder(view);
    }

    private PlayerRankHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_sides_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.card_corner_radius));
        rankView = itemView.findViewById(R.id.position);
        playerNameView = itemView.findViewById(R.id.title);
        teamNameView = itemView.findViewById(R.id.team_name);
        teamLogoView = itemView.findViewById(R.id.logo);
        goalsView = itemView.findViewById(R.id.match_status);
        divider = itemView.findViewById(R.id.divider);
        screenWidthDp = Tools.getScreenWidthDp(itemView.getContext());
        // On screens 320 dp wide or narrower, the team name view gets a fixed width from a
        // dimension resource.
        if (screenWidthDp <= 320) {
            teamNameView.getLayoutParams().width = (int) itemView.getResources().getDimension(R.dimen.player_rank_team_name_max_width);
        }
    }

    public void bind(PlayerRank pr, int cardStyle) {
        card.setCardStyle(cardStyle);
        // The position is formatted through a string resource rather than shown as a bare number.
        rankView.setText(rankView.getResources().getString(R.string.player_rank_fmt, pr.getPosition()));
        goalsView.setText(Integer.toString(pr.getGoals()));
        playerNameView.setText(pr.getName());
        Team team = App.getDataManager().findTeam(pr.getTeamId());
        if (team != null) {
            // Name length follows screen width: at most 320 dp uses the short name, at least 600
            // dp the full name. For example, 360 dp falls between and uses getName.
            if (screenWidthDp <= 320) {
                teamNameView.setText(team.getShortName());
            } else if (screenWidthDp >= 600) {
                teamNameView.setText(team.getFullName());
            } else {
                teamNameView.setText(team.getName());
            }
            Glide.with(teamLogoView).load(team.getLogoUrl()).apply(RequestOptions.fitCenterTransform()).into(teamLogoView);
        } else {
            teamNameView.setText(null);
            // Clearing the Glide request stops an earlier team's logo from arriving later, and the
            // bitmap is emptied right away.
            Glide.with(teamLogoView).clear(teamLogoView);
            teamLogoView.setImageBitmap(null);
        }

        // card styles 0 and 3 show no divider
        if (cardStyle == 0 || cardStyle == 3) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }
}
