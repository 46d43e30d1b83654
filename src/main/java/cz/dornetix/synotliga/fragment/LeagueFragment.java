/*
 * Shows one league as a single flat RecyclerView: a video group, a standings card, and each
 * round's matches grouped by calendar day under date titles. The League comes from the arguments
 * or the saved state. LeagueLoadTask reloads it in the background through the data manager and
 * rebuilds the rows. Live updates arrive via SocketManager for unfinished matches starting within
 * a week. applyMatchUpdate changes the stored Match and then posts a rebind of that one row to the
 * main thread. A match returned from MatchActivity (request 101) goes through the same path.
 * onCreateView must run before loadData or a socket update can reach the adapter.
 */
package cz.dornetix.synotliga.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.MatchActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.MatchViewHolder;
import cz.dornetix.synotliga.holder.RoundHeaderViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TeamRankHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.holder.TournamentHolder;
import cz.dornetix.synotliga.holder.VideoGroupViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.model.StringDate;
import cz.dornetix.synotliga.model.TeamRank;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.socket.SocketManager;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LeagueFragment extends RecyclerFragment implements SocketManager.MatchSocketListener {

    /**
     * Source of every row. It is taken from the arguments, then overridden by saved state, and
     * saved again in onSaveInstanceState.
     */
    private League league;
    /**
     * Created in onCreateView. loadData, LeagueLoadTask and updateMatchView all dereference it.
     */
    private MatchAdapter adapter;

    ///////////////////////////////////////////////////////////////////////////
    // Socket
    ///////////////////////////////////////////////////////////////////////////

    private void subscribeUpcomingMatches() {
        // subscribe to live updates of unfinished matches starting within the next week
        ArrayList<Round> rounds = league.getRounds();
        if (rounds != null){
            for (Round round : rounds) {
                ArrayList<Match> matches = round.getMatches();
                if (matches != null){
                    for (Match match : matches) {
                        // Integer division truncates toward zero. A match 3.5 days away gives 3. A
                        // match that started 10 hours ago also gives 0, so it is still subscribed.
                        // A match exactly 7 days away is excluded. 24*60*60*1000 is 86,400,000,
                        // which fits in an int.
                        long daysToGo = (match.getDate() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
                        if (match.getStatus() != Match.STATUS_FINISHED && daysToGo >= 0 && daysToGo < 7){
                            // Runs on every onResume and after every successful load.
                            App.getSocketManager().subscribe(match, this);
                        }
                    }
                }
            }
        }
    }

    private void updateMatchView(final Match match) {
        // Only the match id is used to find the row to rebind.
        adapter.notifyMatchChanged(match);
    }

    @Override
    public void onNewData(Match match, final JSONObject obj) {
        applyMatchUpdate(match, obj);
    }

    /**
     * Two modes. A non-null obj updates the score from socket JSON. A null obj copies fields from
     * the given match, as onActivityResult does. The break leaves only the inner loop, so every
     * round is still scanned.
     */
    private void applyMatchUpdate(final Match match, final JSONObject obj) {
        // Socket data can arrive before onCreateView has read the league.
        if (league == null) return;
        ArrayList<Round> rounds = league.getRounds();
        if (rounds != null){
            for (Round round : rounds) {
                ArrayList<Match> matches = round.getMatches();
                if (matches != null){
                    for (Match m : matches) {
                        if (m.getId() == match.getId()){
                            if (obj != null){
                                m.updateScore(obj);
                            }else {
                                m.updateFrom(match);
                            }
                            // Adapter notifications must run on the main thread, so the refresh is
                            // posted instead of called directly.
                            new Handler(Looper.getMainLooper()).post(() -> updateMatchView(match));
                            break;
                        }
                    }
                }
            }
        }
    }


    public static LeagueFragment newInstance(League league) {
        Bundle args = new Bundle();
        // Uses the same "leag" key that onCreateView and onSaveInstanceState use.
        args.putParcelable("leag", league);
        LeagueFragment fragment = new LeagueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////
    // View related methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null){
            // Change animations are disabled so that score updates rebind rows in place without
            // the default change animation.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator != null){
                ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            adapter = new MatchAdapter();
            if (getArguments() != null) league = getArguments().getParcelable("leag");
            // Saved state wins over the arguments when the fragment is recreated.
            if (savedInstanceState != null) league = savedInstanceState.getParcelable("leag");
            if (league != null) {
                recyclerView.setAdapter(adapter);
                ArrayList<Video> videos = league.getVideos();
                // Rows are built only when the league has a video list (even an empty one).
                // Otherwise the adapter stays empty here.
                if (videos != null){
                    adapter.buildItems();
                    Context context = v.getContext();
                    if (CNCData.isActive(context)){
                        boolean hasNotCachedVideo = false;
                        for (Video video : videos) {
                            // A reload is triggered only when CNCData is active and some paid
                            // video has no files yet.
                            if (video.isPaid() && video.getFiles().isEmpty()){
                                hasNotCachedVideo = true;
                                break;
                            }
                        }
                        if (hasNotCachedVideo){
                            loadData();
                        }
                    }
                }
            }
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports now plus 15 minutes (900,000 ms) to the socket manager as the last-activity
        // time.
        long timeToClose = System.currentTimeMillis() + 15 * 60 * 1000;
        App.getSocketManager().updateLastActivity(timeToClose);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes again on each resume, so upcoming matches are refreshed after returning to
        // the screen.
        subscribeUpcomingMatches();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("leag", league);
    }



    ///////////////////////////////////////////////////////////////////////////
    // Listeners and callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void loadData() {
        super.loadData();
        // With no rows, the full loading state is shown. Otherwise the list stays visible and only
        // the swipe spinner runs.
        if (adapter.getItemCount() == 0){
            setLoadingState(true);
        }else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }
        // Runs on the thread-pool executor. The task holds the fragment only weakly.
        new LeagueLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && data != null){
            Match match = data.getParcelableExtra("match");
            if (match != null)
                applyMatchUpdate(match, null);
        }
    }



    /**
     * Holds a WeakReference so that a finished or destroyed fragment is not kept alive while the
     * load runs. Every step checks that the fragment still exists.
     */
    private static class LeagueLoadTask extends AsyncTask {
        private final WeakReference<LeagueFragment> fragmentRef;


        LeagueLoadTask(LeagueFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Returns the Integer error code from fetchLeague, which onPostExecute unboxes.
            return fetchLeague((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Integer) result);
        }


        protected Integer fetchLeague(Void... params) {
            LeagueFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Returns the data manager's code. onResult treats 0 as success.
                return App.getDataManager().loadLeague(fragment.league);
            }
            // -1 when the fragment was collected before the load began.
            return -1;
        }

        protected void onResult(Integer errorCode) {
            super.onPostExecute(errorCode);
            LeagueFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Rows are rebuilt even when the load fails, so whatever data the league holds is
                // shown. The update time and socket subscriptions are refreshed only on code 0.
                fragment.adapter.buildItems();
                fragment.swipeRefreshLayout.setRefreshing(false);
                if (errorCode == 0){
                    fragment.lastUpdateTime = System.currentTimeMillis();
                    fragment.subscribeUpcomingMatches();
                }
                fragment.setLoadingState(false);
                // An empty list shows the full error view. Otherwise the code goes to the
                // project's Tools.showFragmentSnackbar.
                if (fragment.adapter.getItemCount() == 0){
                    fragment.showError(errorCode);
                }else {
                    cz.dornetix.synotliga.tools.Tools.showFragmentSnackbar(errorCode, fragment);
                }
            }
        }
    }

    /**
     * Keeps a flat list of Item rows whose kind is also the view type. Its position field encodes
     * the row's place inside a grouped card: 0 single, 1 first, 2 middle, 3 last.
     */
    private class MatchAdapter extends RecyclerView.Adapter
            implements MatchViewHolder.OnClickListener, VideoClickListener {
        private ArrayList<Item> items;


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Kinds: 4 video group, 1 match, 5 date title, 6 round header, 24 tournaments, 10 and
            // 11 standings card start and end, 8 and 9 rank rows. Any other kind gets an empty
            // holder.
            if (viewType == 4) {
                return VideoGroupViewHolder.create(inflater, parent).setClickListener(this);
            }else if (viewType == 1) {
                return MatchViewHolder.create(inflater, parent).setClickListener(this);
            }else if (viewType == 5) {
                return TitleViewHolder.create(inflater, parent);
            }else if (viewType == 6) {
                return RoundHeaderViewHolder.create(inflater, parent);
            }else if (viewType == 24) {
                return TournamentHolder.create(inflater, parent);
            }else if (viewType == 10) {
                View view = inflater.inflate(R.layout.team_rank_start, parent, false);
                GroupedCardView cardView = view.findViewById(R.id.content);
                // Start and end cards share margin and corner radius and differ only in layout and
                // card style (1 versus 3).
                cardView.setBaseMargin((int) view.getResources().getDimension(R.dimen.mar8));
                cardView.setCornerRadius(view.getResources().getDimension(R.dimen.cardCornerRadius));
                cardView.setCardStyle(1);
                return SimpleViewHolder.wrap(view);
            }else if (viewType == 11) {
                View view = inflater.inflate(R.layout.team_rank_end, parent, false);
                GroupedCardView cardView = view.findViewById(R.id.content);
                cardView.setBaseMargin((int) view.getResources().getDimension(R.dimen.mar8));
                cardView.setCornerRadius(view.getResources().getDimension(R.dimen.cardCornerRadius));
                cardView.setCardStyle(3);
                return SimpleViewHolder.wrap(view);
            }else if (viewType == 8 || viewType == 9) {
                return TeamRankHolder.create(inflater, parent);
            }else{
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // getItemViewType returns item.kind, so type and item.kind are interchangeable in the
            // branches below.
            int type = getItemViewType(position);
            Item item = items.get(position);
            if (type == 4){
                ((VideoGroupViewHolder) holder).bind((ArrayList<Video>) item.payload);
            }else if (type == 1) {
                ((MatchViewHolder) holder).bind((Match) item.payload, item.position);
            } else if (type == 5) {
                StringDate date = (StringDate) item.payload;
                ((TitleViewHolder) holder).bind(date.start, date.end);
            }else if (type == 6) {
                ((RoundHeaderViewHolder)holder).setHeaderTitle((String) item.payload);
            } else if ((item.kind == 8 || item.kind == 9)) {
                TeamRank teamRank = (TeamRank) item.payload;
                ((TeamRankHolder) holder).bind(teamRank, item.position, item.kind == 9);
            }else if (type == 24) {
                // Tournaments are read from the league at bind time rather than from the item
                // payload.
                if (league.getTournaments() != null) {
                    ((TournamentHolder) holder).bind(league.getTournaments());
                }
            }
        }



        /**
         * Rebuilds the whole list in order: videos, standings, then each round with its date
         * groups. It replaces items and triggers a full refresh. Needs the view, because the
         * fallback round name uses swipeRefreshLayout's context.
         */
        void buildItems() {
            ArrayList<Item> docItems = new ArrayList<>();
            // add video group
            ArrayList<Video> videos = league.getVideos();
            if (videos != null && !videos.isEmpty()) {
                docItems.add(new Item(4, videos));
            }
            // add table
            ArrayList<TeamRank> teamRanks = league.getTable();
            if (teamRanks != null && !teamRanks.isEmpty()) {
                docItems.add(new Item(10));
                int size = teamRanks.size();
                for (int i = 0; i < size; i++) {
                    TeamRank teamRank = teamRanks.get(i);
                    // The standings card is opened by the Item(10) header, so every row except the
                    // last is a middle row (2). The last row (3) closes the card.
                    int type = i == size - 1 ? 3 : 2;
                    docItems.add(new Item(8, type, teamRank));
                }
            }

            // add rounds
            ArrayList<Round> rounds = league.getRounds();
            if (rounds != null) {
                for (Round round : rounds) {
                    ArrayList<Match> matches = round.getMatches();
                    if (matches != null && !matches.isEmpty()) {
                        String roundName = round.getName();
                        if (TextUtils.isEmpty(roundName)){
                            roundName = swipeRefreshLayout.getContext().getString(R.string.round);
                        }
                        docItems.add(new Item(6, roundName));

                        // Matches are grouped into consecutive runs with the same day of the year;
                        // the list is assumed to be ordered by date.
                        Match firstMatch = matches.get(0);
                        Calendar lastCal = Calendar.getInstance();
                        lastCal.setTimeInMillis(firstMatch.getDate());
                        ArrayList<ArrayList<Match>> groupedMatches = new ArrayList<>();
                        ArrayList<Match> innerList = new ArrayList<>();
                        for (int i = 0; i < matches.size(); i++) {
                            Match m = matches.get(i);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(m.getDate());
                            if (cal.get(Calendar.DAY_OF_YEAR) != lastCal.get(Calendar.DAY_OF_YEAR)) {
                                groupedMatches.add(innerList);
                                innerList = new ArrayList<>();
                                innerList.add(m);
                                lastCal = cal;
                            } else {
                                innerList.add(m);
                            }
                        }
                        // add the last group
                        groupedMatches.add(innerList);

                        // Uses the default locale: the full weekday name for the title start, and
                        // the day plus full month name for its end.
                        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMMM", Locale.getDefault());
                        // go through the match groups
                        for (int i = 0; i < groupedMatches.size(); i++) {
                            ArrayList<Match> matchList = groupedMatches.get(i);
                            Match m = matchList.get(0);
                            StringDate sd = new StringDate();
                            // The title takes its date from the group's first match.
                            sd.start = dayFormat.format(new Date(m.getDate()));
                            sd.end = dateFormat.format(new Date(m.getDate()));
                            docItems.add(new Item(5, sd));

                            // Card positions per group: 1 match gives 0; 2 give 1, 3; 4 give 1, 2,
                            // 2, 3.
                            if (matchList.size() == 1) {
                                docItems.add(new Item(1, 0, matchList.get(0)));
                            } else if (matchList.size() == 2) {
                                docItems.add(new Item(1, 1, matchList.get(0)));
                                docItems.add(new Item(1, 3, matchList.get(1)));
                            } else {
                                docItems.add(new Item(1, 1, matchList.get(0)));
                                for (int j = 1; j < matchList.size() - 1; j++) {
                                    docItems.add(new Item(1, 2, matchList.get(j)));
                                }
                                docItems.add(new Item(1, 3, matchList.get(matchList.size() - 1)));
                            }
                        }
                    }
                }
            }
            items = docItems;
            notifyDataSetChanged();
        }

        void notifyMatchChanged(Match match) {
            // Before the first buildItems there are no rows to refresh.
            if (items == null) return;

            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.kind == 1){
                    int matchId = ((Match)item.payload).getId();
                    if (matchId == match.getId()){
                        // Only the first match row with this id is refreshed.
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).kind;
        }

        @Override
        public void onMatchClicked(Match m, MatchViewHolder holder) {
            // Opens MatchActivity only while the activity is alive. Both logos are shared elements
            // keyed by their transition names. Request code 101 is the one onActivityResult
            // accepts.
            FragmentActivity activity = getActivity();
            if (Tools.isActivityAlive(activity)) {
                Intent intent = new Intent(activity, MatchActivity.class);
                intent.putExtra("match", m);
                intent.putExtra("home", holder.getHomeTeam());
                intent.putExtra("away", holder.getAwayTeam());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(holder.homeLogo, ViewCompat.getTransitionName(holder.homeLogo)), Pair.create(holder.awayLogo, ViewCompat.getTransitionName(holder.awayLogo)));
                startActivityForResult(intent, 101, options.toBundle());
            }
        }

        @Override
        public void onVideoClick(Video video, ImageView imageView) {
            // Playback is handed to VideoPlayerActivity with the tapped thumbnail and the list
            // view.
            VideoPlayerActivity.startVideo(video, getActivity(), imageView, recyclerView);
        }
    }

}
