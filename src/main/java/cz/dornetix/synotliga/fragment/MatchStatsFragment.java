/*
 * Shows home and away statistics for one match side by side. The fragment does not load anything
 * itself: its owner pushes the MatchData and a load status through setMatchData. That call can
 * come before or after the view exists, because the adapter is rebuilt both in onCreateView and on
 * each setMatchData once the adapter is created. With stats present, the rows are a top card, one
 * row per stat label and a closing "last battle" card. Without stats, buildItems picks a spinner,
 * a "no stats" message or an error view from the load status.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.StatsViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.TeamStats;
import cz.dornetix.synotliga.ui.GroupedCardView;

import java.util.ArrayList;

public class MatchStatsFragment extends RecyclerFragment {
    /**
     * The position in this array is the stat index. buildItems puts index i in each row's payload,
     * and onBindViewHolder uses that same index both for the switch and for the label. Adding a
     * stat therefore needs a label here and a case at the same index.
     */
    private final int[] statLabels = {
            R.string.stat_ball_possession,
            R.string.stat_shots,
            R.string.stat_shots_on_target,
            R.string.stat_corners,
            R.string.stat_fouls,
            R.string.stat_yellow_cards,
            R.string.stat_red_cards,
            R.string.stat_offsides,
            R.string.stat_passes,
            R.string.stat_passes_accurate,
            R.string.stat_crosses,
            R.string.stat_crosses_accurate
    };

    private Match match;
    /**
     * -1 means no data has arrived yet and shows the spinner. 0 means loaded. Any other value is
     * handed to showError.
     */
    private int loadState = -1;

    private TeamStats homeStats;
    private TeamStats awayStats;

    private StatsAdapter statsAdapter;
    private MatchData matchData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The match comes from the arguments. A missing one leaves the field as it was.
            Match match = args.getParcelable("match");
            if (match != null) {
                this.match = match;
            }
        }

        // Pull-to-refresh and retry are hidden because fresh data only arrives through
        // setMatchData.
        setRefreshEnabled(false);
        setRetryVisible(false);

        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        statsAdapter = new StatsAdapter();
        // buildItems runs before the adapter is attached, so the first layout already reflects any
        // data set earlier through setMatchData, or the matching loading or error state.
        statsAdapter.buildItems();
        recyclerView.setAdapter(statsAdapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("match", match);
    }

    /**
     * matchData must not be null, because its stats are read straight away. If this runs before
     * onCreateView, only the fields are stored, and onCreateView builds the rows later.
     */
    public void setMatchData(MatchData matchData, int loadState) {
        this.matchData = matchData;
        this.homeStats = matchData.getHomeStats();
        this.awayStats = matchData.getAwayStats();
        this.loadState = loadState;

        if (statsAdapter != null) {
            statsAdapter.buildItems();
        }
    }

    private class StatsAdapter extends RecyclerView.Adapter {
        private ArrayList items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            Item item = (Item) items.get(position);

            if (viewType == 19) {
                StatsViewHolder statsHolder = (StatsViewHolder) holder;

                int homeStat = 0;
                int awayStat = 0;
                // The payload holds the stat index, 0 through 11, placed there by buildItems.
                int statIndex = (int) item.payload;

                switch (statIndex) {
                    case 0:
                        homeStat = homeStats.ballPossession;
                        awayStat = awayStats.ballPossession;
                        break;
                    case 1:
                        homeStat = homeStats.shots;
                        awayStat = awayStats.shots;
                        break;
                    case 2:
                        homeStat = homeStats.shotsOnTarget;
                        awayStat = awayStats.shotsOnTarget;
                        break;
                    case 3:
                        homeStat = homeStats.corners;
                        awayStat = awayStats.corners;
                        break;
                    case 4:
                        homeStat = homeStats.fouls;
                        awayStat = awayStats.fouls;
                        break;
                    case 5:
                        homeStat = homeStats.yellowCards;
                        awayStat = awayStats.yellowCards;
                        break;
                    case 6:
                        homeStat = homeStats.redCards;
                        awayStat = awayStats.redCards;
                        break;
                    case 7:
                        homeStat = homeStats.offsides;
                        awayStat = awayStats.offsides;
                        break;
                    case 8:
                        homeStat = homeStats.passes;
                        awayStat = awayStats.passes;
                        break;
                    case 9:
                        homeStat = homeStats.passesAccurate;
                        awayStat = awayStats.passesAccurate;
                        break;
                    case 10:
                        homeStat = homeStats.crosses;
                        awayStat = awayStats.crosses;
                        break;
                    case 11:
                        homeStat = homeStats.crossesAccurate;
                        awayStat = awayStats.crossesAccurate;
                        break;
                }

                // The flag is true only for ball possession, the first stat. item.position carries
                // card style 2, which buildItems gives to every stat row.
                statsHolder.bind(homeStat, awayStat, statLabels[statIndex], statIndex == 0, item.position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Types 20 and 21 inflate the same preview layout. Type 20 is the top card (style 1)
            // with its heading hidden. Type 21 is the bottom card (style 3) headed "last battle".
            if (viewType == 19) {
                return StatsViewHolder.create(inflater, parent);
            } else if (viewType == 20) {
                View view = inflater.inflate(R.layout.item_match_preview, parent, false);

                GroupedCardView cardView = view.findViewById(R.id.card_view);
                cardView.setBaseMargin((int) view.getResources().getDimension(R.dimen.spacing_base));
                cardView.setCornerRadius(view.getResources().getDimension(R.dimen.card_corner_radius));
                cardView.setCardStyle(1);

                TextView heading = view.findViewById(R.id.txt_heading);
                heading.setVisibility(View.GONE);
                return SimpleViewHolder.wrap(view);
            } else if (viewType == 21) {
                View view = inflater.inflate(R.layout.item_match_preview, parent, false);

                GroupedCardView cardView = view.findViewById(R.id.card_view);
                cardView.setBaseMargin((int) view.getResources().getDimension(R.dimen.spacing_base));
                cardView.setCornerRadius(view.getResources().getDimension(R.dimen.card_corner_radius));
                cardView.setCardStyle(3);

                TextView heading = view.findViewById(R.id.txt_heading);
                heading.setText(R.string.last_battle);
                return SimpleViewHolder.wrap(view);
            } else {
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        /**
         * Example: with both team stats present this makes 14 rows, one top card, twelve stat rows
         * and one bottom card. If either side is null, no rows are made and the load status
         * decides what is shown.
         */
        void buildItems() {
            ArrayList<Item> rows = new ArrayList<>();

            if (homeStats == null || awayStats == null) {
            } else {
                rows.add(new Item(20, 1));

                for (int i = 0; i < statLabels.length; i++) {
                    rows.add(new Item(19, 2, i));
                }

                rows.add(new Item(21, 1));
            }

            if (rows.isEmpty()) {
                // Example: before setMatchData the status is -1 and the spinner shows. With status
                // 0 but a null matchData, nothing on screen is changed.
                if (loadState == -1) {
                    // Show spinner when stats are still loading
                    setLoadingState(true);
                } else if (loadState == 0) {
                    // If stats are empty and there is match data, show 'no stats' error
                    if (matchData != null) {
                        // showError(-2) is followed by an icon and message of this screen's own,
                        // so the generic error text is replaced by a "no stats" notice.
                        showError(-2);
                        setIconResource(R.drawable.icon_statistics_72dp);
                        showMessage(getString(R.string.no_stats));
                    }
                } else {
                    // Otherwise show error
                    showError(loadState);
                }
            } else {
                // When rows exist, the success code 0 is passed so that no error state is kept
                // over the list.
                showError(0);
            }

            items = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // items is null until the first buildItems, so the count falls back to 0.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((Item)items.get(position)).kind;
        }
    }
}
