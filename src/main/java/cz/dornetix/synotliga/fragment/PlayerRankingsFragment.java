/*
 * Shows a player ranking loaded in the background. loadData starts a RankLoadTask, which fills its
 * own list through the data manager on a pool thread and, back on the main thread, hands that list
 * to the adapter. The adapter puts one header card before the ranks whenever there is at least one
 * rank, and binds each later position to the rank one place earlier. The rank list is saved to the
 * instance state bundle under "rank" and put back in onCreateView.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.holder.PlayerRankHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.model.PlayerRank;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerRankingsFragment extends RecyclerFragment implements Constants {
    private RankAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new RankAdapter();
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            // A missing saved list leaves the adapter with its initial empty list.
            ArrayList ranks = savedInstanceState.getParcelableArrayList("rank");
            if (ranks != null) {
                adapter.setRanks(ranks);
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever list the adapter holds, which after a load is the task's own results
        // list.
        outState.putParcelableArrayList("rank", adapter.getRanks());
    }

    @Override
    protected void loadData() {
        super.loadData();
        // With no ranks, the full loading state is shown. Otherwise the list stays visible and
        // only the swipe-refresh spinner shows the reload.
        if (adapter.getRanks().isEmpty()) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        new RankLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static with a weak reference so that a running load does not keep a closed fragment alive.
     * results belongs to the task until applyResult passes it to the adapter.
     */
    private static class RankLoadTask extends AsyncTask {
        private final WeakReference fragmentRef;
        private final ArrayList results = new ArrayList<>();

        RankLoadTask(PlayerRankingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object doInBackground(Object... args) {
            return loadRanks((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Integer) result);
        }

        /**
         * The fragment is only checked for presence, since no fragment data is needed here. The
         * zeros are passed to loadShooters as they stand, and -1 is returned when the fragment is
         * gone.
         */
        protected Integer loadRanks(Void... voids) {
            if (fragmentRef.get() != null) {
                return App.getDataManager().loadShooters(results, 0, 0);
            } else {
                return -1;
            }
        }

        protected void applyResult(Integer result) {
            super.onPostExecute(result);
            final PlayerRankingsFragment fragment = (PlayerRankingsFragment) fragmentRef.get();

            if (fragment != null) {
                // An empty result keeps the current rows, so a failed refresh does not clear the
                // list.
                if (!results.isEmpty()) {
                    fragment.adapter.setRanks(results);
                }
                fragment.swipeRefreshLayout.setRefreshing(false);

                // Only status 0 moves lastUpdateTime forward.
                if (result == 0) {
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }

                fragment.setLoadingState(false);

                // getItemCount is 0 only when there are no ranks, so the error view is shown only
                // with an empty list. Otherwise the status goes to a snackbar.
                if (fragment.adapter.getItemCount() == 0) {
                    fragment.showError(result);
                } else {
                    Tools.showFragmentSnackbar(result, fragment);
                }
            }
        }
    }

    /**
     * Position 0 is the header and position p shows ranks[p - 1]. Binding skips position 0 because
     * the header has no data.
     */
    private static class RankAdapter extends RecyclerView.Adapter {
        ArrayList ranks = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position > 0) {
                PlayerRankHolder rankHolder = (PlayerRankHolder) holder;
                // The last row gets style 3 and earlier rows style 2. Example: with three ranks,
                // positions 1 and 2 get style 2 and position 3 gets style 3.
                int cardStyle = ranks.size() == 1 || position == ranks.size() ? 3 : 2;
                rankHolder.bind((PlayerRank) ranks.get(position - 1), cardStyle);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 10) {
                View view = inflater.inflate(R.layout.item_player_top_header, parent, false);
                GroupedCardView cardView = view.findViewById(R.id.card_view);
                cardView.setBaseMargin((int) view.getResources().getDimension(R.dimen.spacing_base));
                cardView.setCornerRadius(view.getResources().getDimension(R.dimen.card_corner_radius));
                cardView.setCardStyle(1);
                return SimpleViewHolder.wrap(view);
            } else if (viewType == 8){
                return PlayerRankHolder.create(inflater, parent);
            } else {
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        ArrayList getRanks() {
            return ranks;
        }

        void setRanks(ArrayList ranks) {
            this.ranks = ranks;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            int size = ranks.size();
            // Example: five ranks give six items, counting the header. No ranks give zero items,
            // so the header is not shown over an empty or error state.
            return size > 0 ? size + 1 : size;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header. Every other position is a rank row, which matches the
            // minus-one offset used when binding.
            if (position == 0) {
                return 10;
            } else {
                return 8;
            }
        }
    }
}
