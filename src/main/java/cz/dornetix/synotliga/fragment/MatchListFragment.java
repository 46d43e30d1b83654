/*
 * Shows one team's matches as a scrolling list grouped by league, and opens a match detail screen
 * when a match is tapped. The team id comes from the fragment arguments. loadData starts a
 * MatchLoadTask, which fills its own list through the data manager on a pool thread. Back on the
 * main thread, that list becomes the fragment's groups and the adapter rebuilds its rows. The
 * adapter flattens each non-empty group into a title row followed by match rows with card styles.
 * The groups are written to the instance state bundle under "match" and read back in onCreateView,
 * so a recreated view can rebuild its rows from them.
 */
package cz.dornetix.synotliga.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.MatchActivity;
import cz.dornetix.synotliga.holder.MatchViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchGroup;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * groups is the source data and the adapter's rows are derived from it, so any change to groups
 * must be followed by adapter.buildItems() or the list will show stale rows.
 */
public class MatchListFragment extends RecyclerFragment implements Constants {
    private ArrayList<MatchGroup> groups;
    private MatchListAdapter adapter;
    private int teamId;

    /**
     * The id is stored under "team", the same key onCreateView reads back, so the value survives
     * fragment recreation along with the arguments.
     */
    public static MatchListFragment newInstance(int teamId) {
        final Bundle args = new Bundle();
        args.putInt("team", teamId);

        final MatchListFragment fragment = new MatchListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments teamId keeps its default of 0, and that is the id later passed to
            // the data manager.
            teamId = args.getInt("team");
        }

        // Change animations are turned off because buildItems replaces every row with
        // notifyDataSetChanged, which would otherwise cross-fade rows that did not really change.
        // The cast relies on the installed animator being a SimpleItemAnimator.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        adapter = new MatchListAdapter();
        recyclerView.setAdapter(adapter);

        // The restored list may be null if nothing was saved. buildItems treats a null groups as
        // no data and produces an empty row list.
        if (savedInstanceState != null) {
            groups = savedInstanceState.getParcelableArrayList("match");
            adapter.buildItems();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // groups is still null before the first successful load, and a null list is stored as is.
        outState.putParcelableArrayList("match", groups);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // With nothing on screen, the full loading state is shown. Once rows exist they stay
        // visible, and only the swipe-refresh spinner signals the reload.
        if (adapter.getItems().isEmpty()) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        // Each call starts a new task, and the executor call passes a Void[] so the cast in
        // doInBackground holds.
        new MatchLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static with a weak reference so that a running load does not keep a closed fragment in
     * memory. results belongs to the task until applyResult hands it to the fragment.
     */
    private static class MatchLoadTask extends AsyncTask {
        private final WeakReference fragmentRef;
        private final ArrayList results = new ArrayList<>();

        MatchLoadTask(MatchListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object doInBackground(Object... args) {
            // Bridges the untyped AsyncTask callback to the typed loadMatches, which runs on the
            // pool thread.
            return loadMatches((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and unboxes the status code that loadMatches returned.
            applyResult((Integer) result);
        }

        /**
         * teamId is read from the fragment here, on the background thread. If the fragment has
         * already been collected, nothing is loaded and -1 is returned as the status.
         */
        protected Integer loadMatches(Void... voids) {
            final MatchListFragment fragment = (MatchListFragment) fragmentRef.get();
            if (fragment != null) {
                return App.getDataManager().loadTeamMatches(results, fragment.teamId);
            } else {
                return -1;
            }
        }

        protected void applyResult(Integer result) {
            super.onPostExecute(result);
            final MatchListFragment fragment = (MatchListFragment) fragmentRef.get();

            if (fragment != null) {
                // The task's own list becomes the fragment's data, and it is saved in
                // onSaveInstanceState from then on. An empty result keeps the current rows, so a
                // failed refresh does not clear the list.
                if (!results.isEmpty()) {
                    fragment.groups = results;
                    fragment.adapter.buildItems();
                }
                fragment.swipeRefreshLayout.setRefreshing(false);

                // Only status 0 counts as a successful refresh and moves lastUpdateTime forward.
                // Any other code leaves the previous time in place.
                if (result == 0) {
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }

                fragment.setLoadingState(false);

                // The error view is used only when there are no rows at all. With rows present,
                // the status is reported through a snackbar so the existing list stays readable.
                if (fragment.adapter.getItemCount() == 0) {
                    fragment.showError(result);
                } else {
                    cz.dornetix.synotliga.tools.Tools.showFragmentSnackbar(result, fragment);
                }
            }
        }
    }

    /**
     * Not static, because it reads the outer groups and calls getActivity and
     * startActivityForResult on the fragment.
     */
    private class MatchListAdapter extends RecyclerView.Adapter implements MatchViewHolder.OnClickListener {
        /**
         * Uses the device locale, so a match date prints as the full weekday name, the day number
         * with a dot, then the full month name.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d. MMMM", Locale.getDefault());
        ArrayList items = new ArrayList<>();

        /**
         * Kind 5 is a league title and kind 1 is a match. Example: a group with four matches
         * yields a title, then styles 1, 2, 2, 3. A group with two matches yields a title, then 1,
         * 3. A single match gets style 0.
         */
        private void buildItems() {
            ArrayList rows = new ArrayList<>();

            if (groups != null) {
                for (MatchGroup group : groups) {
                    ArrayList roundMatches = group.getMatches();

                    // List can contain empty groups, ignore them
                    if (roundMatches == null || roundMatches.isEmpty()) {
                        continue;
                    }

                    // Add group title
                    rows.add(new Item(5, group.getLeagueName()));

                    // Second argument is the card style of the row within its group
                    if (roundMatches.size() == 1) {
                        rows.add(new Item(1, 0, roundMatches.get(0)));
                    } else if (roundMatches.size() == 2) {
                        rows.add(new Item(1, 1, roundMatches.get(0)));
                        rows.add(new Item(1, 3, roundMatches.get(1)));
                    } else {
                        rows.add(new Item(1, 1, roundMatches.get(0)));

                        // Covers only the middle matches, from index 1 up to size - 2. The first
                        // and last matches are added outside the loop with their edge styles.
                        for (int i = 1; i < roundMatches.size() - 1; i++) {
                            rows.add(new Item(1, 2, roundMatches.get(i)));
                        }

                        rows.add(new Item(1, 3, roundMatches.get(roundMatches.size() - 1)));
                    }
                }
            }
            // The list is swapped whole rather than edited in place, and notifyDataSetChanged then
            // rebinds every visible row.
            items = rows;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            Item item = (Item) items.get(position);

            if (viewType == 1) {
                MatchViewHolder matchHolder = (MatchViewHolder) holder;
                Match m = (Match) item.payload;
                // The round is looked up by the match's phase id. If no round is found, the
                // subtitle is null.
                Round round = App.getDataManager().findRound(m.getPhaseId());
                // getDate is passed straight to Date, so it is read as milliseconds since the
                // epoch.
                String date = dateFormat.format(new Date(m.getDate()));
                String subtitle = round != null ? round.getName() : null;
                matchHolder.bindDetails(m, item.position, subtitle, date);
            } else if (viewType == 5) {
                TitleViewHolder sectionHolder = (TitleViewHolder) holder;
                // Title rows carry only the league name, with a null second value.
                sectionHolder.bind((String) item.payload, null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                MatchViewHolder matchHolder = MatchViewHolder.create(layoutInflater, parent);
                return matchHolder.setClickListener(this);
            } else if (viewType == 5) {
                return TitleViewHolder.create(layoutInflater, parent);
            } else {
                // Any kind other than 1 or 5 gets an empty placeholder holder rather than an
                // exception.
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        ArrayList getItems() {
            return items;
        }

        @Override
        public void onMatchClicked(Match match, MatchViewHolder holder) {
            FragmentActivity activity = getActivity();
            if (Tools.isActivityAlive(activity)) {
                Intent intent = new Intent(activity, MatchActivity.class);
                intent.putExtra("match", match);
                intent.putExtra("home", holder.getHomeTeam());
                intent.putExtra("away", holder.getAwayTeam());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        Pair.create(holder.homeLogo, ViewCompat.getTransitionName(holder.homeLogo)),
                        Pair.create(holder.awayLogo, ViewCompat.getTransitionName(holder.awayLogo)));
                startActivityForResult(intent, 101, options.toBundle());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row kind set in buildItems doubles as the view type that onCreateViewHolder and
            // onBindViewHolder switch on.
            return ((Item) items.get(position)).kind;
        }
    }
}
