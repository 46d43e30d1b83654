/*
 * Renders one league-table row: team logo and name, position, points, match count, goals, and win,
 * draw and loss counts, with optional colouring by position. bind looks up the team by the rank's
 * team id through the app data manager and keeps it in a field. onClick then hands that team and
 * this holder to the TeamClickListener set with the chainable setClickListener. A click before
 * bind finds a team is ignored.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.TeamRank;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.tools.Tools;

public class TeamRankHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final GroupedCardView card;
    /**
     * Public; bind gives it a transition name, which a listener that receives this holder can
     * read.
     */
    public final ImageView logo;
    private final TextView nameView;
    private final TextView rankView;
    private final TextView pointsView;
    private final TextView matchCountView;
    private final TextView goalsView;
    private final TextView winsView;
    private final TextView drawsView;
    private final TextView lossesView;
    private final View divider;
    /**
     * Screen width in dp, read once per holder, which bind uses to choose which form of the team
     * name to show.
     */
    private final int screenWidth;
    private Team team;
    private TeamClickListener clickListener;

    private TeamRankHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.small_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.radius));

        logo = itemView.findViewById(R.id.iv_logo);
        nameView = itemView.findViewById(R.id.tv_title);
        rankView = itemView.findViewById(R.id.tv_rank);
        pointsView = itemView.findViewById(R.id.tv_points);
        matchCountView = itemView.findViewById(R.id.tv_goals);
        goalsView = itemView.findViewById(R.id.tv_matches);
        winsView = itemView.findViewById(R.id.tv_wins);
        drawsView = itemView.findViewById(R.id.tv_draws);
        lossesView = itemView.findViewById(R.id.tv_losses);
        divider = itemView.findViewById(R.id.separator);

        screenWidth = Tools.getScreenWidthDp(itemView.getContext());

        // Clicks are taken from the click_area view inside the item.
        itemView.findViewById(R.id.click_area).setOnClickListener(this);
    }

    public static TeamRankHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new TeamRankHolder(inflater.inflate(R.layout.item_team_rank, parent, false));
    }

    /**
     * Returns this so the call can be chained onto create.
     */
    public TeamRankHolder setClickListener(TeamClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public void bind(TeamRank rank, int cardStyle, boolean highlight) {
        card.setCardStyle(cardStyle);

        team = App.getDataManager().findTeam(rank.getTeamId());
        // findTeam may return null for an unknown id; then the name and logo are cleared and team
        // stays null, which also makes onClick do nothing.
        if (team != null) {
            // Name length depends on the available screen width
            if (screenWidth <= 320) {
                // Up to 320 dp shows the short name, 600 dp and more the full name, and anything
                // in between the plain name; at 411 dp that is getName().
                nameView.setText(team.getShortName());
            } else if (screenWidth >= 600) {
                nameView.setText(team.getFullName());
            } else {
                nameView.setText(team.getName());
            }

            Glide.with(logo).load(team.getLogoUrl())
                    .apply(RequestOptions.fitCenterTransform())
                    .into(logo);

            // The transition name joins the short name with getAdapterPosition(), so the shared
            // element can be matched on the screen that opens next.
            ViewCompat.setTransitionName(logo, team.getShortName() + getAdapterPosition());
        } else {
            nameView.setText(null);
            logo.setImageBitmap(null);
        }

        // The position goes through the order format string; points and the other counts are
        // written as plain integers.
        rankView.setText(rankView.getResources().getString(R.string.order, rank.getPosition()));
        pointsView.setText(Integer.toString(rank.getPoints()));
        // The layout ids are the other way round: tv_goals is the match-count column and
        // tv_matches the goals-for and goals-against column.
        matchCountView.setText(Integer.toString(rank.getMatches()));

        goalsView.setText(goalsView.getResources().getString(R.string.goals, rank.getGoals(), rank.getReceivedGoals()));
        winsView.setText(Integer.toString(rank.getWins()));
        drawsView.setText(Integer.toString(rank.getDraws()));
        lossesView.setText(Integer.toString(rank.getLosses()));

        // Colour bands by position: 1 to 6 get rankTop, 7 to 10 colorPrimary, 11 to 16 chartLoss,
        // and anything below 1 or above 16 rankDefault. Position 8, for example, colours the name,
        // rank and points with colorPrimary.
        if (highlight) {
            int color;
            int position = rank.getPosition();
            if (position < 1 || position > 16) {
                color = ContextCompat.getColor(nameView.getContext(), R.color.rankDefault);
            } else if (position <= 6) {
                color = ContextCompat.getColor(nameView.getContext(), R.color.rankTop);
            } else if (position <= 10) {
                color = ContextCompat.getColor(nameView.getContext(), R.color.colorPrimary);
            } else {
                color = ContextCompat.getColor(nameView.getContext(), R.color.chartLoss);
            }
            nameView.setTextColor(color);
            rankView.setTextColor(color);
            pointsView.setTextColor(color);
        }

        // The divider is hidden for card styles 0 and 3 and shown otherwise.
        if (cardStyle == 0 || cardStyle == 3) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing happens until a listener is set and bind has found a team.
        if (clickListener != null && team != null) {
            clickListener.onTeamClick(team, this);
        }
    }

    /**
     * Callback that receives the clicked team and the holder, through which it can reach the
     * public logo view.
     */
    public interface TeamClickListener {

        void onTeamClick(Team team, TeamRankHolder holder);
    }
}
