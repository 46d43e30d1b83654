/*
 * Shows the unfinished matches of every round, grouped by round and then by calendar day, and lets
 * the user turn the notification for each match on or off. onCreate builds an empty list and
 * starts LoadNotificationsTask, which loads rounds in the background, stores them in the activity
 * and rebuilds the adapter's flat item list. Tapping a match row starts NotificationToggleTask.
 * That task marks the match's topic as busy while setNotified runs, then rebinds the row. Both
 * tasks hold the activity only weakly and touch it only if it is still alive.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.holder.NotificationViewHolder;
import cz.dornetix.synotliga.holder.RoundHeaderViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.model.StringDate;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.CircleProgressBar;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class NotificationsActivity extends AppCompatActivity {

    private NotificationsAdapter adapter;

    private CircleProgressBar progressBar;
    private View emptyView;

    private ArrayList<Round> rounds;
    /**
     * Topics of matches whose toggle is still running. The constructor of NotificationToggleTask
     * adds to it and its onPostExecute removes from it. onBindViewHolder reads it to draw that row
     * in its loading state.
     */
    private final Vector busyTopics = new Vector<>();

    /**
     * Does nothing when the app's notifications are disabled, since toggling them here would have
     * no visible effect.
     */
    public static void launch(Activity from) {
        if (NotificationManagerCompat.from(from).areNotificationsEnabled())
            from.startActivity(new Intent(from, NotificationsActivity.class));
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_notifications);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        progressBar = findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.emptyView);

        adapter = new NotificationsAdapter();
        // With rounds still null this yields an empty list and makes emptyView visible. The task
        // created at the end of onCreate hides it again and shows the progress bar until loading
        // finishes.
        adapter.buildItems();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A notifyItemChanged after a toggle then rebinds the row in place without a cross-fade
        // between its old and new states.
        if (recyclerView.getItemAnimator() != null) {
            // Disable change animations on item updates
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        (new LoadNotificationsTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.logScreenView("Notifications", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Flattens rounds into one list of Item, whose kind is the view type: 6 round header, 5 day
     * title, 1 match row.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter implements NotificationViewHolder.OnClickListener {

        /**
         * Null until the first buildItems call, which getItemCount guards against.
         */
        private ArrayList<Item> items;

        void buildItems() {

            // The list is built locally and only assigned at the end, so the adapter never serves
            // a half-built list.
            final ArrayList<Item> items = new ArrayList<>();

            /**
             * Create list of items grouped by rounds
             */

            if (rounds != null) {

                for (Round round : rounds) {

                    // Rounds without unfinished matches get no header. The empty check also
                    // protects the get(0) below.
                    ArrayList<Match> allMatches = round.getUnfinishedMatches();

                    if (allMatches == null || allMatches.isEmpty())
                        continue;

                    // round header
                    items.add(new Item(6, round.getName()));

                    /**
                     * Create list of items grouped by days
                     */

                    Calendar lastCal = Calendar.getInstance();
                    ArrayList<Match> tempDayList = new ArrayList<>();
                    // Seeding lastCal with the first match's day puts the first match into
                    // tempDayList instead of closing an empty group.
                    lastCal.setTimeInMillis(allMatches.get(0).getDate());
                    ArrayList<ArrayList<Match>> days = new ArrayList<>();

                    for (int i = 0; i < allMatches.size(); i++) {
                        Match match = allMatches.get(i);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(match.getDate());

                        // The day of the year is compared, and the grouping assumes matches arrive
                        // sorted by date.
                        if (cal.get(Calendar.DAY_OF_YEAR) != lastCal.get(Calendar.DAY_OF_YEAR)) {
                            // A new day closes the current group and starts the next one with this
                            // match. For matches on Mon, Mon, Tue the loop closes [Mon, Mon] and
                            // leaves [Tue] open.
                            days.add(tempDayList);
                            tempDayList = new ArrayList<>();
                            tempDayList.add(match);
                            lastCal = cal;
                        } else {
                            tempDayList.add(match);
                        }
                    }

                    // The last group is never closed inside the loop. It is never empty, because
                    // the loop ran at least once.
                    days.add(tempDayList);

                    // The weekday name and the "day. month" text come from the default locale and
                    // form the two parts of each day title.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMMM", Locale.getDefault());

                    for (int i = 0; i < days.size(); i++) {
                        ArrayList<Match> matches = days.get(i);
                        // All matches in a group share a day, so the first one supplies the title
                        // date.
                        Match match = matches.get(0);
                        // start holds the weekday and end holds the date. onBindViewHolder passes
                        // them to TitleViewHolder.bind in that order.
                        StringDate date = new StringDate();
                        date.start = dayFormat.format(new Date(match.getDate()));
                        date.end = dateFormat.format(new Date(match.getDate()));
                        // day title
                        items.add(new Item(5, date));

                        // match rows: 0 = single, 1 = first, 2 = middle, 3 = last
                        if (matches.size() == 1) {
                            items.add(new Item(1, 0, matches.get(0)));

                        } else if (matches.size() == 2) {
                            items.add(new Item(1, 1, matches.get(0)));
                            items.add(new Item(1, 3, matches.get(1)));

                        } else {
                            items.add(new Item(1, 1, matches.get(0)));

                            // Every match between the first and the last is a middle row. A group
                            // of 5 gives codes 1, 2, 2, 2, 3.
                            for (int j = 1; j < matches.size() - 1; j++) {
                                items.add(new Item(1, 2, matches.get(j)));
                            }

                            items.add(new Item(1, 3, matches.get(matches.size() - 1)));
                        }
                    }
                }
            }

            // Visible when rounds is null or no round has an unfinished match.
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Any kind not listed falls through to an empty holder.
            switch (viewType) {

                case 5:
                    return TitleViewHolder.create(inflater, parent);

                case 6:
                    return RoundHeaderViewHolder.create(inflater, parent);

                case 1:
                    // Only match rows report clicks, and they report to this adapter.
                    return NotificationViewHolder.create(inflater, parent)
                            .setClickListener(this);
            }

            return SimpleViewHolder.createEmpty(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int type = getItemViewType(position);
            Item item = items.get(position);

            if (type == 5) {
                StringDate date = (StringDate) item.payload;
                ((TitleViewHolder) holder).bind(date.start, date.end);

            } else if (type == 6) {
                ((RoundHeaderViewHolder) holder).setHeaderTitle((String) item.payload);

            } else if (type == 1) {
                NotificationViewHolder notificationHolder = (NotificationViewHolder) holder;
                Match match = (Match) item.payload;
                // item.position is the 0–3 row-shape code. The notified flag is read live from the
                // notification manager on each bind, so a rebind shows the current state.
                notificationHolder.bind(match, item.position,
                        App.getNotificationManager().isNotified(match),
                        busyTopics.contains(match.getNotificationTopic()));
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
        public void onNotificationClicked(Match match, NotificationViewHolder holder) {

            // The icon is tinted to the new state and loading shown before the background call.
            // The adapter position is captured so the task can later rebind this row.
            boolean isEnabled = App.getNotificationManager().isNotified(match);
            holder.tintIcon(!isEnabled);
            holder.setLoading(true);

            (new NotificationToggleTask(NotificationsActivity.this,
                    match, holder.getAdapterPosition(), !isEnabled))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The constructor runs on the caller's thread and shows the progress bar before the load
     * starts.
     */
    private static class LoadNotificationsTask
            extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<NotificationsActivity> activityRef;

        LoadNotificationsTask(NotificationsActivity activity) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NotificationsActivity activity = activityRef.get();

            // When the activity is gone the load is skipped. The -1 result is never read.
            if (cz.dornetix.tools.Tools.isActivityAlive(activity)) {
                return App.getDataManager().loadRounds();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            NotificationsActivity activity = activityRef.get();

            if (cz.dornetix.tools.Tools.isActivityAlive(activity)) {

                // Rounds are read from the data manager's cache rather than from the task result.
                // After that the list is rebuilt and the progress bar hidden.
                activity.rounds = App.getDataManager().getRounds();
                activity.adapter.buildItems();
                activity.progressBar.setVisibility(View.GONE);
            }
        }
    }

    private static class NotificationToggleTask
            extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<NotificationsActivity> activityRef;
        private final Match match;
        private final int position;
        private final boolean enable;

        NotificationToggleTask(NotificationsActivity activity, Match match, int position,
                               boolean enable) {
            activityRef = new WeakReference<>(activity);
            this.match = match;
            this.position = position;
            this.enable = enable;

            // Registered at construction, on the clicking thread, so any rebind before completion
            // still shows the row as loading.
            activity.busyTopics.add(match.getNotificationTopic());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The integer returned by setNotified is not inspected in onPostExecute.
            return App.getNotificationManager().setNotified(match, enable);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            NotificationsActivity activity = activityRef.get();

            if (cz.dornetix.tools.Tools.isActivityAlive(activity)) {
                // The rebind happens on a later layout pass, after the topic below has been
                // removed. The row therefore shows the final notified state without the loading
                // indicator.
                activity.adapter.notifyItemChanged(position);
                activity.busyTopics.remove(match.getNotificationTopic());
            }
        }
    }
}
