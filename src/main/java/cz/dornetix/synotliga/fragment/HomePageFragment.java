/*
 * Shows the home screen as one RecyclerView list built from a HomePage model: league buttons, a
 * video strip, the selected round's matches grouped by day, and articles. RefreshTask fills that
 * shared HomePage on a pool thread. HomePageAdapter then flattens it into Item rows, and after a
 * successful load the unfinished matches starting within a week are subscribed on the socket
 * manager. Live socket data and results from MatchActivity and RoundSelectActivity change the
 * model in place, then either redraw single rows or rebuild the list. Tapping a round's bell
 * either starts a RoundNotifier, which runs one NotifyTask per match and retries each failure
 * once, or opens the notification settings.
 */
package cz.dornetix.synotliga.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.ArticleActivity;
import cz.dornetix.synotliga.LeagueActivity;
import cz.dornetix.synotliga.MatchActivity;
import cz.dornetix.synotliga.NotificationsActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.RoundSelectActivity;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.ArticleLargeViewHolder;
import cz.dornetix.synotliga.holder.ArticleViewHolder;
import cz.dornetix.synotliga.holder.LeagueButtonsViewHolder;
import cz.dornetix.synotliga.holder.MatchViewHolder;
import cz.dornetix.synotliga.holder.RoundHeaderViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.holder.VideoGroupViewHolder;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.model.HomePage;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.model.StringDate;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.socket.SocketManager;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.ConfigManager;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Also acts as the socket listener for subscribed matches, so socket updates arrive through
 * onNewData.
 */
public class HomePageFragment extends RecyclerFragment implements SocketManager.MatchSocketListener {
    /**
     * Shared by the adapter, by RefreshTask (which loads into this same object off the main
     * thread) and by the match update paths. It is parcelled across recreation under the
     * "homepage" key.
     */
    private HomePage homePage;
    private HomePageAdapter adapter;
    /**
     * Held only so the notifier stays reachable while its NotifyTasks, which point at it weakly,
     * are running; a new bell tap replaces it.
     */
    private RoundNotifier roundNotifier;

    /**
     * Finds the round match with the same id and changes it in place. It uses the socket JSON
     * score when json is given, or copies fields from m when the match came back from
     * MatchActivity. Only the first id match is updated, and nothing happens when no round match
     * has that id.
     */
    private void updateMatch(Match m, JSONObject json) {
        if (homePage == null || homePage.getRoundItems() == null) {
            return;
        }
        ArrayList<Match> items = homePage.getRoundItems();

        for (Match roundMatch : items) {
            if (roundMatch.getId() == m.getId()) {
                if (json != null) {
                    roundMatch.updateScore(json);
                } else {
                    roundMatch.updateFrom(m);
                }
                // The row redraw is posted to the main looper so the adapter is notified on the UI
                // thread whichever thread delivered the update. The row is looked up by id, so
                // passing m instead of roundMatch finds the same row.
                new Handler(Looper.getMainLooper()).post(() -> refreshMatchItem(m));
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            // With change animations off, notifyItemChanged for a score update rebinds the row in
            // place instead of cross-fading it.
            if (recyclerView.getItemAnimator() != null) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            // Type 1 is the match row, which appears many times per round, so up to 8 spare match
            // holders are kept for reuse.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 8);

            adapter = new HomePageAdapter();
            recyclerView.setAdapter(adapter);

            if (savedInstanceState != null) {
                // The model saved in onSaveInstanceState is shown at once and reloaded only when
                // it looks stale.
                homePage = savedInstanceState.getParcelable("homepage");

                if (homePage != null) {
                    adapter.buildItems();

                    boolean refresh = false;
                    ArrayList<Video> videos = homePage.getVideos();
                    // The else branch binds to this whole condition. When videos exist and CNC is
                    // active, only paid videos without files trigger a reload; otherwise a reload
                    // happens when the saved favorite team ids differ from the current setting.
                    if (videos != null && CNCData.isActive(v.getContext())) {
                        for (Video video : videos) {
                            if (video.isPaid() && video.getFiles().isEmpty()) {
                                refresh = true;
                                break;
                            }
                        }
                    } else if (!Tools.containsSameIds(SettingsManager.getFavoriteTeamIds(v.getContext()), homePage.getIds())) {
                        refresh = true;
                    }
                    if (refresh) {
                        loadData();
                    }
                }
            }
            // Guarantees a non-null model for later calls such as subscribeUpcomingMatches and
            // RefreshTask, even on a first start with no saved state.
            if (homePage == null) {
                homePage = new HomePage();
            }
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes a time 900000 ms, that is 15 minutes, after now.
        App.getSocketManager().updateLastActivity(System.currentTimeMillis() + 900000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so matches that entered the seven-day window since
        // the last load get subscribed too.
        subscribeUpcomingMatches();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("homepage", homePage);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // An empty list shows the full loading state; a list already on screen stays visible with
        // only the pull-to-refresh spinner running.
        if (adapter.getItemCount() == 0) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }
        // The task holds the fragment weakly, so a fragment destroyed mid-load is not kept alive
        // and the result is dropped.
        new RefreshTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 150 is the request code used by onHeaderClicked for RoundSelectActivity; only a
        // confirmed pick that carries a round extra changes the round.
        if (requestCode == 150 && resultCode == Activity.RESULT_OK && data != null) {
            Round round = data.getParcelableExtra("round");
            if (round != null) {
                onRoundChanged(round);
            }
        }

        // 101 is the request code from onMatchClicked. Any result code is accepted here, so a
        // returned match copy is always merged back into the list.
        if (requestCode == 101 && data != null) {
            Match m = data.getParcelableExtra("match");
            if (m != null) {
                updateMatch(m, null);
            }
        }
    }

    @Override
    public void onNewData(Match match, JSONObject json) {
        updateMatch(match, json);
    }

    /**
     * Subscribes to live updates of the unfinished matches that start within the next seven days.
     */
    private void subscribeUpcomingMatches() {
        ArrayList<Match> items = homePage.getRoundItems();
        if (items == null) {
            return;
        }
        for (Match m : items) {
            // Integer division truncates toward zero, so whole days are counted. A match 36 hours
            // ahead gives 1, and one 7 days ahead gives 7 and is skipped. One that started two
            // hours ago gives 0 and, if not finished, is still subscribed.
            long diff = (m.getDate() - System.currentTimeMillis()) / 86400000L;

            if (m.getStatus() != Match.STATUS_FINISHED && diff >= 0 && diff < 7) {
                App.getSocketManager().subscribe(m, this);
            }
        }
    }

    private void refreshMatchItem(Match match) {
        adapter.notifyMatchChanged(match);
    }

    /**
     * Unsubscribes the matches of the old round and shows the newly selected round.
     *
     * @param round The selected round
     */
    private void onRoundChanged(Round round) {
        Round oldRound = homePage.getRound();
        // Selecting the round already shown does nothing. Otherwise the old round's match
        // subscriptions are dropped before the new round is set and the list rebuilt.
        if (oldRound == null || oldRound.getId() != round.getId()) {
            // Unsubscribe all old Round matches
            ArrayList<Match> matches = oldRound != null ? oldRound.getMatches() : null;
            if (matches != null) {
                for (Match m : matches) {
                    App.getSocketManager().unsubscribe(m);
                }
            }
            homePage.setRound(round);
            adapter.buildItems();
        }
    }

    /**
     * Loads the home page off the main thread and updates the fragment afterwards. It returns the
     * data manager's result code, where 0 counts as success, or -1 when the fragment is already
     * gone.
     */
    private static class RefreshTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<HomePageFragment> fragmentRef;

        RefreshTask(HomePageFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HomePageFragment f = fragmentRef.get();
            if (f != null) {
                if (f.getContext() != null) {
                    // The favorite team ids used for the load are stored in the model;
                    // onCreateView compares them after recreation to decide whether a saved page
                    // is stale.
                    f.homePage.setIds(SettingsManager.getFavoriteTeamIds(f.getContext()));
                }
                return App.getDataManager().loadHomePage(f.homePage);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            HomePageFragment f = fragmentRef.get();
            if (f != null) {
                // The list is rebuilt even on failure, so whatever the model holds, possibly the
                // earlier data, is shown.
                f.adapter.buildItems();
                f.swipeRefreshLayout.setRefreshing(false);
                // Only a successful load updates lastUpdateTime and subscribes the new upcoming
                // matches.
                if (result == 0) {
                    f.lastUpdateTime = System.currentTimeMillis();
                    f.subscribeUpcomingMatches();
                }
                f.setLoadingState(false);
                // With nothing to show, the error fills the screen; with rows visible, it appears
                // as a snackbar over them.
                if (f.adapter.getItemCount() == 0) {
                    f.showError(result);
                } else {
                    Tools.showFragmentSnackbar(result, f);
                }
            }
        }
    }

    /*
     * View types: 1 match, 2 article, 3 large article, 4 videos, 5 day title,
     * 6 round header, 7 league buttons, 25 no matches
     */
    private class HomePageAdapter extends RecyclerView.Adapter implements MatchViewHolder.OnClickListener, VideoClickListener, ArticleClickListener, RoundHeaderViewHolder.OnClickListener, LeagueButtonsViewHolder.LeagueClickListener {
        /**
         * Flat row list, replaced as a whole by buildItems. Each Item's kind is its view type,
         * payload is its data, and position is its place in its group (0 alone, 1 first, 2 middle,
         * 3 last).
         */
        private ArrayList<Item> items;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            Item item = items.get(position);
            if (type == 4) {
                ((VideoGroupViewHolder) holder).bind((ArrayList<Video>) item.payload);
            } else if (type == 1) {
                // Passed so the holder knows whether the match is alone (0), first (1), middle (2)
                // or last (3) in its day group.
                int subtype = item.position;
                Match m = (Match) item.payload;
                ((MatchViewHolder) holder).bind(m, subtype);
            } else if (type == 2) {
                ((ArticleViewHolder) holder).bind((Article) item.payload, item.position);
            } else if (type == 3) {
                ((ArticleLargeViewHolder) holder).bind((Article) item.payload, item.position);
            } else if (type == 5) {
                StringDate date = (StringDate) item.payload;
                ((TitleViewHolder) holder).bind(date.start, date.end);
            } else if (type == 6) {
                Round r = (Round) item.payload;
                ((RoundHeaderViewHolder) holder).bind(r);
            } else if (type == 7) {
                // League rows carry no payload, so the leagues are read from the model at bind
                // time.
                if (homePage.getLeagues() != null) {
                    ((LeagueButtonsViewHolder) holder).setLeagues(homePage.getLeagues());
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 4) {
                return VideoGroupViewHolder.create(inflater, parent).setClickListener(this);
            }
            if (viewType == 1) {
                return MatchViewHolder.create(inflater, parent).setClickListener(this);
            }
            if (viewType == 2) {
                return ArticleViewHolder.create(inflater, parent).setClickListener(this);
            }
            if (viewType == 3) {
                return ArticleLargeViewHolder.create(inflater, parent).setClickListener(this);
            }
            if (viewType == 5) {
                return TitleViewHolder.create(inflater, parent);
            }
            if (viewType == 6) {
                return RoundHeaderViewHolder.create(inflater, parent).setClickListener(this);
            }
            if (viewType == 7) {
                return LeagueButtonsViewHolder.create(inflater, parent).setListener(this);
            }
            if (viewType == 25) {
                return SimpleViewHolder.wrap(inflater.inflate(R.layout.item_home_matches_empty, parent, false));
            }
            // Any unknown view type falls back to an empty holder rather than failing.
            return SimpleViewHolder.createEmpty(parent);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // items is non-null whenever this is asked, because getItemCount reports 0 until
            // buildItems has run.
            return items.get(position).kind;
        }

        /**
         * Flattens the model into rows in a fixed order. League buttons come first when leagues
         * exist, then the video group when there are videos, then the round header always. Next
         * come the round's matches, as day titles plus match rows or a single empty-round row, and
         * the articles come last. The new list replaces the old one and the whole adapter is
         * refreshed.
         */
        void buildItems() {
            ArrayList<Item> list = new ArrayList<>();

            if (homePage.getLeagues() != null) {
                list.add(new Item(7));
            }

            ArrayList<Video> videos = homePage.getVideos();
            if (videos != null && !videos.isEmpty()) {
                list.add(new Item(4, videos));
            }

            ArrayList<Match> items = homePage.getRoundItems();
            list.add(new Item(6, homePage.getRound()));
            if (items != null && !items.isEmpty()) {
                Match m = items.get(0);
                // first starts at the first match's day, so index 0 always falls into the else
                // branch and no empty group is ever added.
                Calendar first = Calendar.getInstance();
                first.setTimeInMillis(m.getDate());

                // Split matches to sublists by days
                ArrayList<ArrayList<Match>> days = new ArrayList<>();
                ArrayList<Match> matches = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    Match match = items.get(i);
                    Calendar second = Calendar.getInstance();
                    second.setTimeInMillis(match.getDate());

                    // Only the day of the year is compared, so the round items must already be in
                    // date order for each run of equal days to form one day group.
                    if (second.get(Calendar.DAY_OF_YEAR) != first.get(Calendar.DAY_OF_YEAR)) {
                        days.add(matches);
                        matches = new ArrayList<>();
                        matches.add(match);
                        first = second;
                    } else {
                        matches.add(match);
                    }
                }
                days.add(matches); // Remember to add the last one

                // The day title shows the weekday name above a date such as "5. March", both in
                // the device locale.
                DateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                DateFormat dateFormat = new SimpleDateFormat("d. MMMM", Locale.getDefault());

                for (int i = 0; i < days.size(); i++) {
                    ArrayList<Match> day = days.get(i);
                    Match firstMatch = day.get(0);

                    StringDate date = new StringDate();
                    date.start = dayFormat.format(new Date(firstMatch.getDate()));
                    date.end = dateFormat.format(new Date(firstMatch.getDate()));
                    list.add(new Item(5, date));

                    // A day with 3 matches becomes subtypes 1, 2, 3; a day with 2 matches becomes
                    // 1, 3; a single match gets 0.
                    if (day.size() == 1) {
                        list.add(new Item(1, 0, day.get(0)));
                    } else if (day.size() == 2) {
                        list.add(new Item(1, 1, day.get(0)));
                        list.add(new Item(1, 3, day.get(1)));
                    } else {
                        list.add(new Item(1, 1, day.get(0)));
                        for (int ii = 1; ii < day.size() - 1; ii++) {
                            list.add(new Item(1, 2, day.get(ii)));
                        }
                        list.add(new Item(1, 3, day.get(day.size() - 1)));
                    }
                }
            } else {
                list.add(new Item(25));
            }

            // Fills list with the records starting with big
            ArrayList<Article> news = homePage.getArticles();
            if (news != null && !news.isEmpty()) {
                // The first article is always a large row; it gets position 0 when alone and 1
                // when more follow. With four articles the rows are large 1, then 2 and 2, and 3
                // for the last.
                int position = news.size() > 1 ? 1 : 0;
                list.add(new Item(3, position, news.get(0)));
                if (news.size() == 2) {
                    list.add(new Item(2, 3, news.get(1)));
                } else if (news.size() > 2) {
                    for (int ii = 1; ii < news.size() - 1; ii++) {
                        list.add(new Item(2, 2, news.get(ii)));
                    }
                    list.add(new Item(2, 3, news.get(news.size() - 1)));
                }
            }

            this.items = list;
            notifyDataSetChanged();
        }

        /**
         * Redraws only the first match row with the same id; a match not in the list is ignored.
         */
        void notifyMatchChanged(Match match) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.kind == 1 && ((Match) item.payload).getId() == match.getId()) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /*
         * MatchViewHolder Callbacks
         */
        @Override
        public void onMatchClicked(Match match, MatchViewHolder holder) {
            FragmentActivity a = getActivity();
            if (cz.dornetix.tools.Tools.isActivityAlive(a)) {
                Intent intent = new Intent(a, MatchActivity.class);
                intent.putExtra("match", match);
                intent.putExtra("home", holder.getHomeTeam());
                intent.putExtra("away", holder.getAwayTeam());

                // Both team logos are passed as shared elements under their own transition names,
                // so they animate into MatchActivity.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(a,
                        Pair.create(holder.homeLogo, ViewCompat.getTransitionName(holder.homeLogo)),
                        Pair.create(holder.awayLogo, ViewCompat.getTransitionName(holder.awayLogo)));
                // Request code 101 routes the returned match to onActivityResult, which merges it
                // into the list.
                startActivityForResult(intent, 101, options.toBundle());
            }
        }

        /*
         * LeagueClickListener
         */
        @Override
        public void onLeagueClick(League league) {
            Intent intent = new Intent(getActivity(), LeagueActivity.class);
            intent.putExtra("leag", league);
            startActivity(intent);
        }

        /*
         * RoundHeader
         */
        @Override
        public void onHeaderClicked() {
            Intent intent = new Intent(getActivity(), RoundSelectActivity.class);
            // The chosen round comes back through onActivityResult under request code 150.
            startActivityForResult(intent, 150);
        }

        @Override
        public void onRoundClicked(Round round, RoundHeaderViewHolder holder) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Only options 1 and 2 react to a tap; any other value leaves the bell without effect.
            int option = ConfigManager.getNotificationBell();

            if (option == 1) {
                // While bell hint 2 is pending, an explanatory dialog comes first. Confirming clears the
                // hint and calls this method again, which then takes the subscribing branch.
                if (SettingsManager.isBellHintPending(2, activity)) {
                    String title = getString(R.string.bell);
                    String text = getString(R.string.bell_message);
                    String button = getString(R.string.bell_confirm);
                    Tools.showAlertDialog(title, text, button, view -> onBellDialogConfirm(activity, round, holder, view), null, null, activity);
                } else {
                    Bundle params = new Bundle();
                    params.putString("option", "1");
                    params.putString("round", round.getName());
                    Analytics.logEvent("notification_bell", params);
                    // The constructor starts the work. Its tasks reference the notifier weakly, so
                    // the fragment holds it.
                    roundNotifier = new RoundNotifier(round, holder, HomePageFragment.this);
                }
            } else if (option == 2) {
                // Option 2 clears bell hint 4 and rebinds the header before opening the notification
                // settings.
                SettingsManager.setBellHintPending(4, false, activity);
                holder.bind(round);

                Bundle params = new Bundle();
                params.putString("option", "2");
                params.putString("round", round.getName());
                Analytics.logEvent("notification_bell", params);

                // Open the notification settings activity after click on the bell
                NotificationsActivity.launch(activity);
            }
        }

        /**
         * Called from the dialog's confirm button. The hint is cleared first, or the repeated
         * onRoundClicked would show the dialog again.
         */
        private void onBellDialogConfirm(Activity activity, Round round, RoundHeaderViewHolder holder, View v) {
            SettingsManager.setBellHintPending(2, false, activity);
            onRoundClicked(round, holder);
        }

        /*
         * ArticleClickListener
         */
        @Override
        public void onArticleClick(Article a, ImageView icon, boolean imageLoaded) {
            ArticleActivity.openArticle(a, getActivity(), icon, recyclerView, imageLoaded);
        }

        /*
         * VideoClickListener
         */
        @Override
        public void onVideoClick(Video video, ImageView preview) {
            VideoPlayerActivity.startVideo(video, getActivity(), preview, recyclerView);
        }
    }

    /**
     * Subscribes or unsubscribes every pending match of a round for notifications. It marks the
     * round expanded while the NotifyTasks run and clears that mark once each pending match has
     * either succeeded or failed twice. Its callbacks run from NotifyTask.onPostExecute.
     */
    private static class RoundNotifier {
        private final WeakReference<HomePageFragment> fragmentRef;
        private final Round round;
        private final Vector<Match> pendingMatches = new Vector<>();
        private final Vector<Match> notifiedMatches = new Vector<>();
        private final Vector<Match> failedMatches = new Vector<>();

        /**
         * True subscribes pending matches and false unsubscribes them; fixed in the constructor
         * and passed to every task and retry.
         */
        private boolean subscribe = false;

        RoundNotifier(Round round, RoundHeaderViewHolder holder, HomePageFragment f) {
            this.round = round;
            this.fragmentRef = new WeakReference<>(f);

            ArrayList<Match> matches = round.getUnfinishedMatches();
            if (matches != null) {
                // If every match is finished or cached, all unfinished matches are sent to be
                // unsubscribed. Otherwise matches already subscribed are skipped, and the rest are
                // subscribed.
                if (round.allMatchesFinishedOrNotified()) {
                    pendingMatches.addAll(matches);
                } else {
                    // Skip already notified matches
                    subscribe = true;
                    for (Match m : matches) {
                        if (!App.getNotificationManager().isNotified(m)) {
                            pendingMatches.add(m);
                        }
                    }
                }

                // With no pending matches nothing is marked or started, so the round header stays
                // as it was.
                if (!pendingMatches.isEmpty()) {
                    // Set before the tasks start, on both the shown round and the data manager's
                    // cached copy, so the two agree.
                    round.setExpanded(true);
                    holder.bind(round);

                    // Mark the cached copy of the round too
                    Round cached = App.getDataManager().findRound(round.getId());
                    if (cached != null) {
                        cached.setExpanded(true);
                    }

                    for (Match m : pendingMatches) {
                        new NotifyTask(m, subscribe, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

        static void notifyMatchScheduled(RoundNotifier notifier, Match match) {
            notifier.onMatchNotified(match);
        }

        static void notifyMatchFailed(RoundNotifier notifier, Match match, int code) {
            notifier.retryMatch(match, code);
        }

        /**
         * Clears the expanded flag on both copies and redraws the whole list; when the fragment is
         * gone it does nothing.
         */
        private void resetRoundState() {
            HomePageFragment f = fragmentRef.get();
            if (f != null) {
                round.setExpanded(false);
                f.adapter.notifyDataSetChanged();

                Round cached = App.getDataManager().findRound(round.getId());
                if (cached != null) {
                    cached.setExpanded(false);
                }
            }
        }

        private void onMatchNotified(Match match) {
            notifiedMatches.add(match);
            // containsAll checks completion without a counter. With three pending matches, for
            // example, the round resets only when the third distinct one reports, in any order.
            if (notifiedMatches.containsAll(pendingMatches)) {
                resetRoundState();
            }
        }

        /**
         * Each match gets one retry. The first failure records it and starts a new task; the
         * second is counted as done, so the round still resets.
         */
        private void retryMatch(Match match, int code) {
            if (!failedMatches.contains(match)) {
                // Try again
                failedMatches.add(match);
                new NotifyTask(match, subscribe, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                onMatchNotified(match);
            }
        }
    }

    /**
     * Calls setNotified for one match on a pool thread and reports back to its RoundNotifier. It
     * holds the notifier weakly, so a dropped notifier stops the chain.
     */
    private static class NotifyTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<RoundNotifier> roundNotifierRef;
        private final Match match;
        private final boolean subscribe;

        NotifyTask(Match match, boolean subscribe, RoundNotifier notifier) {
            this.roundNotifierRef = new WeakReference<>(notifier);
            this.match = match;
            this.subscribe = subscribe;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // When the notifier is already gone, the work is skipped and -1 returned.
            if (roundNotifierRef.get() != null) {
                return App.getNotificationManager().setNotified(match, subscribe);
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            RoundNotifier notifier = roundNotifierRef.get();
            if (notifier != null) {
                // A -1 result, including the one from a skipped task, is dropped without retry; 0
                // counts as success and any other code as a failure to retry.
                if (result == -1) return;
                if (result == 0) {
                    RoundNotifier.notifyMatchScheduled(notifier, match);
                } else {
                    RoundNotifier.notifyMatchFailed(notifier, match, result);
                }
            }
        }
    }
}
