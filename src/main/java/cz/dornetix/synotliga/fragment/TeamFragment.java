/*
 * Shows one team's page of videos, upcoming and recent matches, and articles, all held in a
 * TeamData built from the Team passed in the arguments. loadData runs LoadTeamTask on a thread
 * pool, which asks the data manager to fill teamData. Back on the main thread, the task rebuilds
 * the adapter's rows and reports the result through the base class overlay or a snackbar.
 * TeamAdapter flattens teamData into typed Item rows, marks each match and article with its place
 * in its run so the holders can style it, and sends clicks to the match, league, article and video
 * screens. teamData is parceled on save, so a recreated fragment can show the list before any
 * reload.
 */
package cz.dornetix.synotliga.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.ArticleActivity;
import cz.dornetix.synotliga.LeagueActivity;
import cz.dornetix.synotliga.MatchActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.ArticleLargeViewHolder;
import cz.dornetix.synotliga.holder.ArticleViewHolder;
import cz.dornetix.synotliga.holder.LeagueButtonsViewHolder;
import cz.dornetix.synotliga.holder.MatchViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.TitleViewHolder;
import cz.dornetix.synotliga.holder.VideoGroupViewHolder;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.TeamData;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TeamFragment extends RecyclerFragment {

    private TeamData teamData;

    /**
     * Created with the fragment, so it exists before onCreateView and reports zero items until
     * buildItems runs.
     */
    private final TeamAdapter adapter = new TeamAdapter();

    public static TeamFragment newInstance(Team team) {
        Bundle args = new Bundle();
        args.putParcelable("team", team);

        TeamFragment fragment = new TeamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            Bundle args = getArguments();
            if (args != null) {
                Team team = args.getParcelable("team");
                // Without a team in the arguments no adapter is attached and teamData stays null.
                if (team != null) {
                    teamData = new TeamData(team);

                    recyclerView.setAdapter(adapter);

                    if (savedInstanceState != null) {
                        // The saved copy replaces the new TeamData, and the rows are built at once
                        // so a restored screen shows content. The base class has already restored
                        // lastUpdateTime, so onResume reloads only if that copy is over ten
                        // minutes old.
                        teamData = savedInstanceState.getParcelable("team");

                        adapter.buildItems();
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("team", teamData);
    }

    @Override
    protected void loadData() {
        super.loadData();

        // An empty list gets the full progress overlay. A list that already shows rows stays
        // visible, and only the swipe spinner runs.
        if (adapter.getItemCount() == 0) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        new LoadTeamTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadTeamTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The weak reference does not keep the fragment from being collected while the task runs,
         * so each step checks for null.
         */
        private final WeakReference<TeamFragment> fragmentRef;

        LoadTeamTask(TeamFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        protected Integer fetchTeam(Void... params) {
            TeamFragment tf = fragmentRef.get();
            if (tf != null) {
                return App.getDataManager().loadTeam(tf.teamData);
            }
            // Returned when the fragment has already been collected.
            return -1;
        }

        protected void onLoaded(Integer result) {
            super.onPostExecute(result);

            TeamFragment tf = fragmentRef.get();
            if (tf != null) {

                // Rows are rebuilt from whatever loadTeam left in teamData, whatever the result.
                tf.adapter.buildItems();

                tf.swipeRefreshLayout.setRefreshing(false);

                // Only a successful load records the time, so a failed one is retried on the next
                // resume.
                if (result == 0) {
                    tf.lastUpdateTime = System.currentTimeMillis();
                }

                // Clears the overlay and the loading flag before the outcome is shown. If
                // showError then gets result 0, it keeps the overlay hidden and the list stays
                // empty.
                tf.setLoadingState(false);

                if (tf.adapter.getItemCount() == 0) {
                    // nothing to display, show the result in place of the list
                    tf.showError(result);

                } else {
                    // some data is displayed, report the result in a snackbar
                    cz.dornetix.synotliga.tools.Tools.showFragmentSnackbar(result, tf);
                }
            }
        }

        @Override
        protected Integer doInBackground(Void[] voids) {
            return fetchTeam(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoaded(result);
        }
    }

    private class TeamAdapter extends RecyclerView.Adapter implements MatchViewHolder.OnClickListener, VideoClickListener, ArticleClickListener, LeagueButtonsViewHolder.LeagueClickListener {

        /**
         * Formats match dates as the full weekday name, the day number and the full month name in
         * the device locale.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d. MMMM", Locale.getDefault());

        /**
         * Raw list of Item rows, whose kind getItemViewType reads. It is null until buildItems
         * runs, and getItemCount treats that as zero.
         */
        private ArrayList items;

        // item kinds: 1 match, 2 article, 3 large article, 4 video group, 5 title
        // positions: 0 single, 1 first, 2 middle, 3 last
        private void buildItems() {
            // Rows go in this order: the video group, upcoming matches under a title, recent
            // matches under a title, then articles with no title. Nothing is added for a null or
            // empty list.
            final Context context = swipeRefreshLayout.getContext();
            ArrayList<Item> items = new ArrayList<>();

            ArrayList<Video> videos = teamData.getVideos();
            if (videos != null && !videos.isEmpty()) {
                items.add(new Item(4, videos));
            }

            ArrayList<Match> matches = teamData.getUpcomingMatches();
            if (matches != null && !matches.isEmpty()) {
                items.add(new Item(5, context.getString(R.string.upcoming_matches)));
                // Run positions work as follows. One match is single (0), and two are first and
                // last (1, 3). Four matches give 1, 2, 2, 3, since every match between the ends is
                // marked middle.
                if (matches.size() == 1) {
                    items.add(new Item(1, 0, matches.get(0)));
                } else if (matches.size() == 2) {
                    items.add(new Item(1, 1, matches.get(0)));
                    items.add(new Item(1, 3, matches.get(1)));
                } else {
                    items.add(new Item(1, 1, matches.get(0)));
                    for (int i = 1; i < matches.size() - 1; i++) {
                        items.add(new Item(1, 2, matches.get(i)));
                    }
                    items.add(new Item(1, 3, matches.get(matches.size() - 1)));
                }
            }

            // Same run layout as the upcoming matches, under its own title.
            matches = teamData.getRecentMatches();
            if (matches != null && !matches.isEmpty()) {
                items.add(new Item(5, context.getString(R.string.recent_matches)));
                if (matches.size() == 1) {
                    items.add(new Item(1, 0, matches.get(0)));
                } else if (matches.size() == 2) {
                    items.add(new Item(1, 1, matches.get(0)));
                    items.add(new Item(1, 3, matches.get(1)));
                } else {
                    items.add(new Item(1, 1, matches.get(0)));
                    for (int i = 1; i < matches.size() - 1; i++) {
                        items.add(new Item(1, 2, matches.get(i)));
                    }
                    items.add(new Item(1, 3, matches.get(matches.size() - 1)));
                }
            }

            ArrayList<Article> articles = teamData.getArticles();
            if (articles != null && !articles.isEmpty()) {
                // The first article is always the large kind 3, marked single when alone and first
                // otherwise. Two articles give large 1 then 3, and four give large 1 then 2, 2, 3
                // in kind 2.
                int position = articles.size() > 1 ? 1 : 0;
                items.add(new Item(3, position, articles.get(0)));

                if (articles.size() == 2) {
                    items.add(new Item(2, 3, articles.get(1)));
                } else if (articles.size() > 2) {
                    for (int i = 1; i < articles.size() - 1; i++) {
                        items.add(new Item(2, 2, articles.get(i)));
                    }
                    items.add(new Item(2, 3, articles.get(articles.size() - 1)));
                }
            }

            // The list is swapped in whole and redrawn with notifyDataSetChanged, because rows can
            // change anywhere.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row's kind selects the holder cast below, matching the holder
            // onCreateViewHolder built for that kind.
            int type = getItemViewType(position);
            Item item = (Item) items.get(position);

            if (type == 4) {
                ((VideoGroupViewHolder) holder).bind((ArrayList<Video>) item.payload);

            } else if (type == 1) {
                Match match = (Match) item.payload;
                // The round is looked up by the match's phase id, and its name is passed as null
                // when no round is found.
                Round round = App.getDataManager().findRound(match.getPhaseId());

                String date = dateFormat.format(new Date(match.getDate()));
                String name = round != null ? round.getName() : null;

                ((MatchViewHolder) holder).bindDetails(match, item.position, name, date);

            } else if (type == 2) {
                ((ArticleViewHolder) holder).bind((Article) item.payload, item.position);

            } else if (type == 3) {
                ((ArticleLargeViewHolder) holder).bind((Article) item.payload, item.position);

            } else if (type == 5) {
                ((TitleViewHolder) holder).bind((String) item.payload, null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (itemViewType == 4) {
                return VideoGroupViewHolder.create(inflater, parent).setClickListener(this);

            } else if (itemViewType == 1) {
                return MatchViewHolder.create(inflater, parent).setClickListener(this);

            } else if (itemViewType == 2) {
                return ArticleViewHolder.create(inflater, parent).setClickListener(this);

            } else if (itemViewType == 3) {
                return ArticleLargeViewHolder.create(inflater, parent).setClickListener(this);

            } else if (itemViewType == 5) {
                return TitleViewHolder.create(inflater, parent);
            }

            // Any unknown kind falls back to an empty holder, which onBindViewHolder leaves
            // unbound.
            return SimpleViewHolder.createEmpty(parent);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return ((Item) items.get(position)).kind;
        }

        @Override
        public void onMatchClicked(Match match, MatchViewHolder viewHolder) {
            FragmentActivity activity = getActivity();
            // Nothing starts if the activity is gone. The holder supplies the two teams and logos,
            // and the logos are paired with their transition names so the match screen can animate
            // them as shared elements.
            if (Tools.isActivityAlive(activity)) {
                Intent intent = new Intent(activity, MatchActivity.class);
                intent.putExtra("match", match);
                intent.putExtra("home", viewHolder.getHomeTeam());
                intent.putExtra("away", viewHolder.getAwayTeam());

                ImageView homeImage = viewHolder.homeLogo;
                ImageView awayImage = viewHolder.awayLogo;

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(homeImage, ViewCompat.getTransitionName(homeImage)),
                        Pair.create(awayImage, ViewCompat.getTransitionName(awayImage)));

                startActivityForResult(intent, 101, options.toBundle());
            }
        }

        @Override
        public void onLeagueClick(League league) {
            Intent intent = new Intent(getActivity(), LeagueActivity.class);
            intent.putExtra("leag", league);
            startActivity(intent);
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView, boolean imageLoaded) {
            // ArticleActivity handles the opening and the image transition, given the clicked
            // image, the list and whether the image had loaded.
            ArticleActivity.openArticle(article, getActivity(), imageView, recyclerView, imageLoaded);
        }

        @Override
        public void onVideoClick(Video video, ImageView thumbView) {
            VideoPlayerActivity.startVideo(video, getActivity(), thumbView, recyclerView);
        }
    }
}
