/*
 * Draws one team's lineup on a pitch made of five rows of player views, with two switches to
 * choose home or away. The constructor sizes the pitch and wires the switches. bind stores the
 * match data, sets the team names and calls renderRoster. renderRoster rebuilds the rows from the
 * selected roster and gives each player view counts worked out by scanning the match data's
 * scorer, substitution and card lists. A switch tap updates homeSelected and notifies the listener
 * but does not redraw; the rows change on the next bind.
 */
package cz.dornetix.synotliga.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Card;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.model.Position;
import cz.dornetix.synotliga.model.Roster;
import cz.dornetix.synotliga.model.Scorer;
import cz.dornetix.synotliga.model.Substitution;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.ui.PlayerView;
import cz.dornetix.tools.Tools;

public class PlayFieldViewHolder extends RecyclerView.ViewHolder {

    private final TextView homeNameView;
    private final TextView awayNameView;
    private final TextView rosterTitleView;
    private MatchData matchData;
    private TeamSwitchListener switchListener;
    /**
     * Starts true to match the home switch being selected in the constructor.
     */
    private boolean homeSelected = true;
    /**
     * Row index comes from the position ID divided by 10; positions that give 5 or more are not
     * drawn.
     */
    private final LinearLayout[] lineRows = new LinearLayout[5];

    public static PlayFieldViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new PlayFieldViewHolder(inflater.inflate(R.layout.listitem_playfield, parent, false));
    }

    private PlayFieldViewHolder(View itemView) {
        super(itemView);
        lineRows[0] = itemView.findViewById(R.id.line1);
        lineRows[1] = itemView.findViewById(R.id.line2);
        lineRows[2] = itemView.findViewById(R.id.line3);
        lineRows[3] = itemView.findViewById(R.id.line4);
        lineRows[4] = itemView.findViewById(R.id.line5);

        Context c = itemView.getContext();
        View pitch = itemView.findViewById(R.id.pitch);
        // height is the screen width minus both side margins
        pitch.getLayoutParams().height = (int) (Tools.getScreenWidth(c)
                - 2 * c.getResources().getDimension(R.dimen.card_sides_margin));

        homeNameView = itemView.findViewById(R.id.home_name);
        awayNameView = itemView.findViewById(R.id.away_name);
        rosterTitleView = itemView.findViewById(R.id.roster_name);

        final View homeSwitch = itemView.findViewById(R.id.team_select_1);
        final View awaySwitch = itemView.findViewById(R.id.team_select_2);

        // Initial switch states must agree with homeSelected, which starts true.
        homeSwitch.setSelected(true);
        awaySwitch.setSelected(false);

        homeSwitch.setOnClickListener(v -> selectHome(homeSwitch, awaySwitch, v));

        awaySwitch.setOnClickListener(v -> selectAway(awaySwitch, homeSwitch, v));
    }

    private void selectHome(View homeSwitch, View awaySwitch, View v) {
        // Tapping the switch that is already selected does nothing and does not call the listener.
        if (!homeSwitch.isSelected()) {
            homeSwitch.setSelected(true);
            awaySwitch.setSelected(false);
            homeSelected = true;
            if (switchListener != null) {
                switchListener.onTeamSwitched(homeSelected);
            }
        }
    }

    private void selectAway(View awaySwitch, View homeSwitch, View v) {
        if (!awaySwitch.isSelected()) {
            awaySwitch.setSelected(true);
            homeSwitch.setSelected(false);
            homeSelected = false;
            if (switchListener != null) {
                switchListener.onTeamSwitched(homeSelected);
            }
        }
    }

    private void renderRoster() {
        // If the chosen roster is null, nothing is cleared and the rows keep what they showed
        // before.
        Roster roster = homeSelected ? matchData.getHomeRoster() : matchData.getAwayRoster();
        if (roster != null) {
            // Every row is emptied and hidden first, so only rows that get a player become visible
            // again.
            for (LinearLayout line : lineRows) {
                line.removeAllViews();
                line.setVisibility(View.GONE);
            }
            LayoutInflater inflater = LayoutInflater.from(lineRows[0].getContext());
            rosterTitleView.setText(roster.getFormation());

            // Positions are walked from last to first and addView appends, so each row shows its
            // players in the reverse of roster order.
            for (int i = roster.getPositions().size() - 1; i >= 0; i--) {
                Position position = roster.getPositions().get(i);
                // Positions whose player is not in the match data are skipped.
                Player player = matchData.findPlayer(position.getPlayerId());
                if (player != null) {
                    // line is a number of decades in lineup ID
                    int row = position.getPositionId() / 10;
                    if (row < lineRows.length) {
                        LinearLayout line = lineRows[row];
                        line.setVisibility(View.VISIBLE);
                        PlayerView pw = (PlayerView) inflater.inflate(R.layout.view_player, line, false);
                        pw.bindViews();
                        // The last argument is true only for the first row.
                        pw.bind(player, position, homeSelected, row == 0);
                        line.addView(pw);
                        int count = 0;
                        // Goals are the number of scorer entries for this player; assists are
                        // counted the same way from the assist player ID.
                        for (Scorer s : matchData.getScorers()) {
                            if (s.getPlayerId() == player.getId()) {
                                count++;
                            }
                        }
                        pw.setGoalsCount(count);
                        count = 0;
                        for (Scorer s : matchData.getScorers()) {
                            if (s.getAssistPlayerId() == player.getId()) {
                                count++;
                            }
                        }
                        pw.setAssistCount(count);
                        boolean out = false;
                        // A player counts as substituted if they appear as the first player in any
                        // substitution.
                        for (Substitution s : matchData.getSubstitutions()) {
                            if (s.getPlayerOneId() == player.getId()) {
                                out = true;
                                break;
                            }
                        }
                        pw.setSubstitution(out);
                        int yellow = 0, red = 0;
                        // card type 2 counts as both a yellow and a red card
                        for (Card c : matchData.getCards()) {
                            if (c.getPlayerId() == player.getId()) {
                                if (c.getType() == 0) {
                                    yellow++;
                                }
                                if (c.getType() == Card.TYPE_RED) {
                                    red++;
                                }
                                if (c.getType() == Card.TYPE_RED_AFTER_YELLOW) {
                                    yellow++;
                                    red++;
                                }
                            }
                        }
                        // Counts are capped at two yellows and one red. For example, two type 0
                        // cards plus one red-after-yellow give yellow 3 and red 1, which become 2
                        // and 1.
                        if (yellow > 2) {
                            yellow = 2;
                        }
                        if (red > 1) {
                            red = 1;
                        }
                        pw.setStars(yellow, red);
                    }
                }
            }
        }
    }

    /**
     * data must not be null because renderRoster reads it. A null team leaves that name view's
     * earlier text in place.
     */
    public void bind(Team home, Team away, MatchData data) {
        matchData = data;
        if (home != null) {
            homeNameView.setText(home.getName());
        }
        if (away != null) {
            awayNameView.setText(away.getName());
        }
        renderRoster();
    }

    public PlayFieldViewHolder setTeamSwitchListener(TeamSwitchListener listener) {
        switchListener = listener;
        return this;
    }

    public interface TeamSwitchListener {
        void onTeamSwitched(boolean isHomeSelected);
    }
}
