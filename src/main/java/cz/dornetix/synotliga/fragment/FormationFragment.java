/*
 * Shows one team's lineup for a match as a RecyclerView list: a play-field row first, then that
 * team's substitutions under a heading, then its bench players under a heading. newInstance packs
 * the match and both teams into arguments, and onCreateView unpacks them, looks up any missing
 * team by id and builds the adapter. updateData stores the latest match data and a load state and
 * rebuilds the rows, and the play-field row's team switch flips showingHome and rebuilds too. When
 * no rows result, the load state chooses between a loading indicator, a no-data message or an
 * error.
 */
package cz.dornetix.synotliga.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.holder.BenchViewHolder;
import cz.dornetix.synotliga.holder.PlayFieldViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.SubstitutionViewHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.model.Position;
import cz.dornetix.synotliga.model.Roster;
import cz.dornetix.synotliga.model.Substitution;
import cz.dornetix.synotliga.model.Team;

import java.util.ArrayList;

/**
 * A fragment showing match formation.
 */
public class FormationFragment extends RecyclerFragment implements Constants {

    /**
     * Created only in onCreateView, and only when the arguments held a match.
     */
    private FormationAdapter adapter;

    private MatchData matchData;
    private Match match;
    private Team homeTeam;
    private Team awayTeam;

    /**
     * Chooses whose substitutions and bench are listed; onTeamSwitched flips it, and bench rows
     * receive it when bound.
     */
    private boolean showingHome = true;

    /**
     * Load state from updateData; it stays -1 until the first call, which buildItems shows as
     * loading when there are no rows.
     */
    private int state = -1;

    /**
     * Either team may be null here; onCreateView then resolves it from the match's team ids.
     */
    public static FormationFragment newInstance(Match match, Team homeTeam, Team awayTeam) {
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        args.putParcelable("home", homeTeam);
        args.putParcelable("away", awayTeam);
        FormationFragment fragment = new FormationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call runs first because recyclerView, used below, is read after it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            match = args.getParcelable("match");
            homeTeam = args.getParcelable("home");
            awayTeam = args.getParcelable("away");
        }
        setRefreshEnabled(false);
        setRetryVisible(false);
        // The cast relies on the list's animator being a SimpleItemAnimator; disabling change
        // animations makes rebound rows update without a fade.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (match != null) {
            // Teams not passed in are looked up by the match's ids; buildItems still copes if a
            // lookup leaves one null, since that side's substitutions are then simply not matched.
            if (homeTeam == null) {
                homeTeam = App.getDataManager().findTeam(match.getHomeId());
            }
            if (awayTeam == null) {
                awayTeam = App.getDataManager().findTeam(match.getAwayId());
            }
            adapter = new FormationAdapter();
            // Unless updateData ran before the view existed, matchData is still null here, so this
            // first build yields no rows and, with state -1, shows the loading indicator.
            adapter.buildItems();
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    /**
     * May run before the view exists; then only the fields are stored and onCreateView's build
     * picks them up.
     */
    public void updateData(MatchData data, int state) {
        matchData = data;
        this.state = state;
        if (recyclerView != null) {
            adapter.buildItems();
        }
    }

    /**
     * Row kinds are 16 play field, 17 bench player, 18 substitution and 5 section title; the same
     * numbers pick both the holder and the bind branch.
     */
    private class FormationAdapter extends RecyclerView.Adapter implements PlayFieldViewHolder.TeamSwitchListener {
        /**
         * Holds Item objects; buildItems swaps in a whole new list rather than editing this one.
         */
        private ArrayList items;

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int i) {
            Item item = (Item) items.get(i);
            return item.kind;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 16) {
                return PlayFieldViewHolder.create(inflater, parent)
                        .setTeamSwitchListener(this);
            } else if (viewType == 17) {
                return BenchViewHolder.create(inflater, parent);
            } else if (viewType == 18) {
                return SubstitutionViewHolder.create(inflater, parent);
            } else if (viewType == 5) {
                return TitleViewHolder.create(inflater, parent);
            } else {
                // Unknown kinds get an empty holder, and onBindViewHolder has no branch for them.
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = (Item) items.get(position);
            // matchData is non-null here because buildItems adds the play-field row only when it
            // and both rosters exist.
            if (item.kind == 16) {
                ((PlayFieldViewHolder) holder).bind(homeTeam, awayTeam, matchData);
            } else if (item.kind == 17) {
                Player player = (Player) item.payload;
                ((BenchViewHolder) holder).bind(player, item.position, showingHome);
            } else if (item.kind == 18) {
                // Substitution players are resolved by id from matchData at bind time, not stored
                // in the row.
                Substitution s = (Substitution) item.payload;
                ((SubstitutionViewHolder) holder).bind(
                        matchData.findPlayer(s.getPlayerOneId()),
                        matchData.findPlayer(s.getPlayerTwoId()),
                        s.getTime(),
                        item.position);
            } else if (item.kind == 5) {
                ((TitleViewHolder) holder).bind((String) item.payload, null);
            }
        }

        /**
         * Rows are added in a fixed order: play field, substitutions title and rows, substitutes
         * title and bench rows; a section's title is added only when that section has entries.
         */
        void buildItems() {
            ArrayList adapterItems = new ArrayList();
            Context context = getContext();
            // Without a context or either roster no rows are built, which sends control to the
            // empty-state handling below.
            if (context != null && matchData != null && matchData.getHomeRoster() != null
                    && matchData.getAwayRoster() != null) {
                adapterItems.add(new Item(16));
                if (matchData.getSubstitutions() != null) {
                    ArrayList<Substitution> formationSubstitutions = new ArrayList<>();
                    for (Substitution s : matchData.getSubstitutions()) {
                        // The substitution's team is a string, so the team id is converted before
                        // comparing; only the shown side's entries pass, because showingHome makes
                        // the two checks exclusive.
                        if (showingHome && homeTeam != null && s.getTeam().equals(String.valueOf(homeTeam.getId()))) {
                            formationSubstitutions.add(s);
                        }
                        if (!showingHome && awayTeam != null && s.getTeam().equals(String.valueOf(awayTeam.getId()))) {
                            formationSubstitutions.add(s);
                        }
                    }
                    if (!formationSubstitutions.isEmpty()) {
                        adapterItems.add(new Item(5, context.getString(R.string.substitutions)));
                        for (int i = 0; i < formationSubstitutions.size(); i++) {
                            Substitution substitution = formationSubstitutions.get(i);
                            // place within the group: 0 only, 1 first, 3 last, 2 middle
                            int position;
                            // For three substitutions the markers are 1, 2, 3; for two they are 1,
                            // 3; a single one gets 0.
                            if (formationSubstitutions.size() == 1) {
                                position = 0;
                            } else if (i == 0) {
                                position = 1;
                            } else if (i == formationSubstitutions.size() - 1) {
                                position = 3;
                            } else {
                                position = 2;
                            }
                            adapterItems.add(new Item(18, position, substitution));
                        }
                    }
                }
                Roster formation = showingHome ? matchData.getHomeRoster() : matchData.getAwayRoster();
                ArrayList<Position> formationBench = new ArrayList<>();
                // Only the shown team's roster is scanned; its non-bench positions are not listed
                // here.
                for (Position p : formation.getPositions()) {
                    // type 50 marks a bench position; players missing from matchData are left out
                    if (p.getType() == 50 && matchData.findPlayer(p.getPlayerId()) != null) {
                        formationBench.add(p);
                    }
                }
                if (!formationBench.isEmpty()) {
                    adapterItems.add(new Item(5, context.getString(R.string.substitutes)));
                    for (int i = 0; i < formationBench.size(); i++) {
                        Position position = formationBench.get(i);
                        int itemPosition;
                        // Markers follow the same scheme as substitutions, counted over the
                        // filtered bench list.
                        if (formationBench.size() == 1) {
                            itemPosition = 0;
                        } else if (i == 0) {
                            itemPosition = 1;
                        } else if (i == formationBench.size() - 1) {
                            itemPosition = 3;
                        } else {
                            itemPosition = 2;
                        }
                        Player benchPlayer = matchData.findPlayer(position.getPlayerId());
                        // Bench entries whose player is missing from matchData were left out
                        // above, so the first and last markers fall on shown rows.
                        if (benchPlayer != null) {
                            // A number of 0 counts as unset and is filled from the roster
                            // position; this changes the Player held by matchData, so later
                            // lookups see the new number.
                            if (benchPlayer.getNumber() == 0) {
                                benchPlayer.setNumber(position.getNumber());
                            }
                            adapterItems.add(new Item(17, itemPosition, benchPlayer));
                        }
                    }
                }
            }
            // With no rows, state -1 shows loading, 0 shows a no-data message, and any other value
            // is passed to showError as is.
            if (adapterItems.isEmpty()) {
                if (state == -1) {
                    setLoadingState(true);
                } else if (state == 0) {
                    // With state 0 but no matchData or context, the view is left unchanged.
                    if (matchData != null && context != null) {
                        showError(-2);
                        setIconResource(R.drawable.ic_cloud_off);
                        showMessage(context.getString(R.string.no_match_data_set));
                    }
                } else {
                    showError(state);
                }
            } else {
                // Rows exist, so showError gets 0 instead of an error state.
                showError(0);
            }
            // The list is replaced before the notify so every rebind reads the new rows.
            items = adapterItems;
            notifyDataSetChanged();
        }

        @Override
        public void onTeamSwitched(boolean homeSelected) {
            // Called from the play-field row; rebuilding refilters substitutions and bench for the
            // chosen side.
            showingHome = homeSelected;
            buildItems();
        }
    }
}
