/*
 * Shows the detail of one match as rows: brand banner, match info, scorers, bet, videos and
 * articles. The match and both teams come from the fragment arguments. Match data is pushed in
 * from outside through setMatchData together with a load status. loadData starts MatchLoader,
 * which fetches the articles and videos. Both paths end in MatchAdapter.update, which rebuilds
 * every row from the fragment's current fields and chooses between the loading, empty and error
 * states.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.ArticleActivity;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.ArticleLargeViewHolder;
import cz.dornetix.synotliga.holder.ArticleViewHolder;
import cz.dornetix.synotliga.holder.BrandBannerViewHolder;
import cz.dornetix.synotliga.holder.MatchBetViewHolder;
import cz.dornetix.synotliga.holder.MatchHilightsViewHolder;
import cz.dornetix.synotliga.holder.MatchInfoViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.holder.VideoGroupViewHolder;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Scorer;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.tools.BrandManager;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MatchFragment extends RecyclerFragment {

    private BrandManager.BrandBanner brandBanner;

    /**
     * -1 means no match data has arrived yet, 0 means success, and any other value is passed to
     * showError when there are no rows.
     */
    private int loadState = -1;
    private MatchData matchData;
    private ArrayList<Article> articles;
    private Team homeTeam;
    private Team awayTeam;
    private Match match;
    private ArrayList<Video> videos;

    private MatchAdapter matchAdapter;

    public static MatchFragment newInstance(Match match, Team home, Team away) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("match", match);
        bundle.putParcelable("home", home);
        bundle.putParcelable("away", away);
        MatchFragment fragment = new MatchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Can be called before the view exists; the adapter is then still null, the data is kept, and
     * it is used when onCreateView runs its first update.
     */
    public void setMatchData(MatchData data, int status) {
        this.matchData = data;
        this.loadState = status;
        if (matchAdapter != null) {
            matchAdapter.update();
        }
    }

    public void refreshIfStale(boolean forced) {
        // Example: data loaded 200,000 ms ago is kept, while data loaded 300,001 ms ago triggers
        // loadData; forced always reloads.
        long diff = System.currentTimeMillis() - lastUpdateTime;
        // reload when forced or when the data is older than five minutes
        if (forced || diff > 300000L) {
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            match = bundle.getParcelable("match");
            homeTeam = bundle.getParcelable("home");
            awayTeam = bundle.getParcelable("away");
        }

        // Pull-to-refresh is off; reloads come through refreshIfStale instead.
        setRefreshEnabled(false);
        // Turning off change animations keeps rows from cross-fading each time
        // notifyDataSetChanged rebuilds them.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (match != null) {
            // A team missing from the arguments is looked up by its ID from the match.
            if (homeTeam == null) {
                homeTeam = App.getDataManager().findTeam(match.getHomeId());
            }
            if (awayTeam == null) {
                awayTeam = App.getDataManager().findTeam(match.getAwayId());
            }
            // The adapter is created and attached only when a match argument is present; otherwise
            // the list stays without an adapter.
            matchAdapter = new MatchAdapter();
            matchAdapter.update();
            recyclerView.setAdapter(matchAdapter);
        }
        return v;
    }

    @Override
    protected void loadData() {
        super.loadData();
        new MatchLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class MatchLoader extends AsyncTask<Void, Void, Integer> {

        /**
         * Filled on the worker thread and then handed whole to the fragment, replacing its
         * previous lists.
         */
        private final ArrayList<Article> articles = new ArrayList<>();
        private final ArrayList<Video> videos = new ArrayList<>();
        private final WeakReference<MatchFragment> fragmentRef;

        MatchLoader(MatchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            MatchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The status returned here is checked in onPostExecute, where only 0 counts as
                // success.
                return App.getDataManager().loadMatchVideos(fragment.match.getId(), articles, videos);
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            MatchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Fresh lists replace the old ones even when the load failed, and the rows are
                // then rebuilt from them.
                fragment.articles = articles;
                fragment.videos = videos;
                fragment.matchAdapter.update();
                fragment.swipeRefreshLayout.setRefreshing(false);
                // A failed load leaves lastUpdateTime unchanged, so the next refreshIfStale call
                // still sees the data as stale.
                if (status == 0) {
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }
            }
        }
    }

    private class MatchAdapter extends RecyclerView.Adapter implements VideoClickListener, ArticleClickListener {

        /**
         * Null until the first update, which is why getItemCount checks for null.
         */
        private ArrayList<Item> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 4) {
                return VideoGroupViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == 2) {
                return ArticleViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == 3) {
                return ArticleLargeViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == 13) {
                return MatchHilightsViewHolder.create(inflater, parent, true);
            } else if (viewType == 14) {
                return MatchHilightsViewHolder.create(inflater, parent, false);
            } else if (viewType == 12) {
                return MatchInfoViewHolder.create(inflater, parent);
            } else if (viewType == 22) {
                return MatchBetViewHolder.create(inflater, parent);
            } else if (viewType == 23) {
                // Built from the banner that the latest update picked, which is the one stored in
                // the banner row.
                return BrandBannerViewHolder.create(brandBanner, parent);
            } else {
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The view type comes from the item's kind, as set in update.
            final int viewType = getItemViewType(position);
            final Item item = items.get(position);

            if (viewType == 4) {
                ((VideoGroupViewHolder) holder).bind((ArrayList) item.payload);
            } else if (viewType == 2) {
                ((ArticleViewHolder) holder).bind((Article) item.payload, item.position);
            } else if (viewType == 3) {
                ((ArticleLargeViewHolder) holder).bind((Article) item.payload, item.position);
            } else if (viewType == 13 || viewType == 14) {
                MatchHilightsViewHolder vh = (MatchHilightsViewHolder) holder;
                // The rows of kinds 12, 13, 14 and 22 are built only when match data exists; each
                // bind is skipped if it is null.
                if (matchData != null) {
                    vh.bind(matchData, (Scorer) item.payload, item.position);
                }
            } else if (viewType == 12) {
                MatchInfoViewHolder vh = (MatchInfoViewHolder) holder;
                if (matchData != null) {
                    vh.bind(match, matchData);
                }
            } else if (viewType == 22) {
                MatchBetViewHolder vh = (MatchBetViewHolder) holder;
                if (matchData != null) {
                    vh.bind(matchData.getBet(), homeTeam, awayTeam);
                }
            }
        }

        void update() {
            ArrayList<Item> data = new ArrayList<>();

            // A new random banner is picked on every rebuild, so the banner can change between
            // updates; with none available, the banner row is omitted.
            brandBanner = App.getBrandManager().randomBanner();
            if (brandBanner != null) {
                data.add(new Item(23, brandBanner));
            }
            if (matchData != null) {
                data.add(new Item(12));

                ArrayList<Scorer> scorers = matchData.getScorers();
                if (scorers != null) {
                    // Example: three scorers get positions 1, 2 and 3, while a single scorer gets
                    // 0.
                    for (int i = 0; i < scorers.size(); i++) {
                        Scorer scorer = scorers.get(i);
                        // card position: 0 single, 1 top, 2 middle, 3 bottom
                        int position = i == 0 ? (scorers.size() == 1 ? 0 : 1)
                                : (i < scorers.size() - 1 ? 2 : 3);
                        // The scorer's team is a string compared against the home team ID. A match
                        // gives kind 13, whose holder is created with true; every other scorer
                        // becomes kind 14.
                        if (scorer.getTeam().equals(String.valueOf(homeTeam.getId()))) {
                            data.add(new Item(13, position, scorer));
                        } else {
                            data.add(new Item(14, position, scorer));
                        }
                    }
                }

                // Betting odds show only while the match is not finished and a bet exists.
                if (matchData.getStatus() != Match.STATUS_FINISHED && matchData.getBet() != null) {
                    data.add(new Item(22));
                }

                if (videos != null && !videos.isEmpty()) {
                    data.add(new Item(4, videos));
                }
                if (articles != null && !articles.isEmpty()) {
                    // The first article is always the large row. Example: three articles give
                    // large at position 1, small at 2 and small at 3; a single article gives just
                    // large at position 0.
                    int position = articles.size() > 1 ? 1 : 0;
                    data.add(new Item(3, position, articles.get(0)));
                    if (articles.size() > 1) {
                        for (int i = 1; i < articles.size() - 1; i++) {
                            data.add(new Item(2, 2, articles.get(i)));
                        }
                        data.add(new Item(2, 3, articles.get(articles.size() - 1)));
                    }
                }
            }

            // With no rows at all, loadState decides the state: -1 shows loading, 0 clears it, and
            // any other value is shown as an error.
            if (data.isEmpty()) {
                if (loadState == -1) {
                    setLoadingState(true);
                } else if (loadState == 0) {
                    setLoadingState(false);
                } else {
                    showError(loadState);
                }
            } else {
                // With rows present, showError receives 0, the success status.
                showError(0);
            }

            // The list is replaced whole and fully redrawn.
            this.items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).kind;
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the first update has set items.
            return items != null ? items.size() : 0;
        }

        @Override
        public void onVideoClick(Video video, ImageView imageView) {
            // Opens the player for the clicked video, passing the thumbnail view and the list
            // along.
            VideoPlayerActivity.startVideo(video, getActivity(), imageView, recyclerView);
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView, boolean imageLoaded) {
            // Opens the clicked article, passing its image view, the list and whether the image
            // had already loaded.
            ArticleActivity.openArticle(article, getActivity(), imageView, recyclerView, imageLoaded);
        }
    }
}
