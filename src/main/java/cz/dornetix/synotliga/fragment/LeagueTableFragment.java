/*
 * Shows one or more league standings as a list of grouped cards. loadData starts a background
 * TableLoader, which fills a list of LeagueTable objects through the data manager. On completion
 * the loader hands that list to TableAdapter.update, which flattens it into Item rows and
 * refreshes the RecyclerView. The adapter keeps the raw tables so that onSaveInstanceState can
 * store them and onCreateView can rebuild the rows without a reload. The loader holds the fragment
 * only weakly and does nothing once the fragment is gone.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.TeamActivity;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TeamRankHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.LeagueTable;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.TeamRank;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LeagueTableFragment extends RecyclerFragment implements Constants {

    private TableAdapter tableAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter must exist before the restore below, because restoring calls update on it.
        tableAdapter = new TableAdapter();
        recyclerView.setAdapter(tableAdapter);

        if (savedInstanceState != null) {
            // Reads the LeagueTable list that onSaveInstanceState stored under the same key.
            ArrayList data = savedInstanceState.getParcelableArrayList("table");
            if (data != null) {
                tableAdapter.update(data);
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any load has finished, tables is still null, and the restore path skips that case
        // through its null check.
        outState.putParcelableArrayList("table", tableAdapter.tables);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // With no rows yet, the full loading state is shown; otherwise the existing rows stay
        // visible and only the swipe spinner runs.
        if (tableAdapter.items.isEmpty()) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }
        new TableLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class TableLoader extends AsyncTask<Void, Void, Integer> {

        /**
         * Filled on the worker thread by loadLeagueTable and read only afterwards in
         * onPostExecute.
         */
        private final ArrayList<LeagueTable> table = new ArrayList<>();
        private final WeakReference<LeagueTableFragment> fragmentRef;

        TableLoader(LeagueTableFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            LeagueTableFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The fragment is only a liveness check here; the returned status is treated as
                // success only when it is 0.
                return App.getDataManager().loadLeagueTable(table);
            } else {
                // A cleared weak reference stays cleared, so onPostExecute will also find no
                // fragment and ignore this -1.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            LeagueTableFragment fragment = fragmentRef.get();
            if (fragment != null) {
                TableAdapter adapter = fragment.tableAdapter;
                // An empty result keeps the current rows, so a failed refresh does not clear the
                // list.
                if (!table.isEmpty()) {
                    adapter.update(table);
                }
                fragment.swipeRefreshLayout.setRefreshing(false);
                // Only a successful load stamps lastUpdateTime.
                if (status == 0) {
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }
                fragment.setLoadingState(false);
                // With no rows at all, the full error view shows the status; otherwise the status
                // appears as a snackbar so the current rows stay visible.
                if (adapter.getItemCount() == 0) {
                    fragment.showError(status);
                } else {
                    // Fully qualified because the imported Tools class is a different one, from
                    // cz.dornetix.tools.
                    cz.dornetix.synotliga.tools.Tools.showFragmentSnackbar(status, fragment);
                }
            }
        }
    }

    private class TableAdapter extends RecyclerView.Adapter implements TeamRankHolder.TeamClickListener {

        /**
         * items holds the flattened rows that the RecyclerView reads; tables holds the source list
         * kept for saving state.
         */
        ArrayList<Item> items = new ArrayList<>();
        ArrayList<LeagueTable> tables;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // 5 = title, 10/11 = card top/bottom, 8/9 = team rows
            if (viewType == 5) {
                return TitleViewHolder.create(inflater, parent);
            } else if (viewType == 10) {
                // The top-of-card row uses card style 1, and the bottom row below uses style 3.
                View itemView = inflater.inflate(R.layout.include_row_team, parent, false);
                GroupedCardView cardView = itemView.findViewById(R.id.include_holder_group_card);
                cardView.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.alpha_margin_12_start));
                cardView.setCornerRadius(itemView.getResources().getDimension(R.dimen.big_radius));
                cardView.setCardStyle(1);
                return SimpleViewHolder.wrap(itemView);
            } else if (viewType == 11) {
                View itemView = inflater.inflate(R.layout.include_row_team_bottom, parent, false);
                GroupedCardView cardView = itemView.findViewById(R.id.include_holder_group_card);
                cardView.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.alpha_margin_12_start));
                cardView.setCornerRadius(itemView.getResources().getDimension(R.dimen.big_radius));
                cardView.setCardStyle(3);
                return SimpleViewHolder.wrap(itemView);
            } else if (viewType == 8 || viewType == 9) {
                // Kinds 8 and 9 share one holder; the difference is passed as a boolean at bind
                // time.
                return TeamRankHolder.create(inflater, parent).setClickListener(this);
            } else {
                // Any other kind gets an empty view.
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Item item = items.get(position);
            final int viewType = item.kind;

            if (viewType == 5) {
                ((TitleViewHolder) holder).bind((String) item.payload, null);
            } else if (viewType == 8 || viewType == 9) {
                ((TeamRankHolder) holder).bind((TeamRank) item.payload, item.position, viewType == 9);
            }
        }

        /**
         * Example: two tables, the first colored with 3 teams and the second uncolored with 2,
         * give the kinds 5,10,9,9,9,11,5,10,8,8. The last 8 has style 3 and the one before it
         * style 2. Titles (kind 5) appear only when there is more than one table.
         */
        void update(ArrayList<LeagueTable> tables) {
            this.tables = tables;
            ArrayList<Item> data = new ArrayList<>();

            for (int i = 0; i < tables.size(); i++) {
                LeagueTable leagueTable = tables.get(i);

                if (tables.size() > 1) {
                    data.add(new Item(5, leagueTable.getLeague()));
                }
                data.add(new Item(10));

                // A colored table gives every team row style 2 and closes the card with a separate
                // bottom item (11). An uncolored table instead gives its last team row style 3 and
                // adds no bottom item, so an empty uncolored table adds only the top item.
                if (leagueTable.isColored()) {
                    for (int j = 0, size = leagueTable.getTable().size(); j < size; j++) {
                        TeamRank teamRank = leagueTable.getTable().get(j);
                        data.add(new Item(9, 2, teamRank));
                    }
                    data.add(new Item(11));
                } else {
                    for (int j = 0, size = leagueTable.getTable().size(); j < size; j++) {
                        TeamRank teamRank = leagueTable.getTable().get(j);
                        int style = j == size - 1 ? 3 : 2;
                        data.add(new Item(8, style, teamRank));
                    }
                }
            }
            // The whole list is replaced and fully redrawn; no item-level diff is computed.
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public void onTeamClick(Team team, TeamRankHolder holder) {
            FragmentActivity activity = getActivity();
            // The activity can be null or finishing once the fragment is detached, so the team
            // screen opens only while it is alive.
            if (Tools.isActivityAlive(activity)) {
                TeamActivity.startWithTransition(team, holder.logo, activity);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each item's kind is used directly as the view type that onCreateViewHolder switches
            // on.
            return items.get(position).kind;
        }
    }
}
