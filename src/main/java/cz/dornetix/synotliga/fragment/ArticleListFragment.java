/*
 * Shows a paged list of one team's articles, 20 per page. loadData starts an ArticleLoader with
 * reset=true, and loadMore starts one with reset=false, whose offset is the number of items
 * already shown. The loader fetches through App.getDataManager().loadArticles on a thread pool and
 * holds the fragment weakly. On the main thread it passes the results to ArticleAdapter.setItems,
 * which replaces or appends items and sets hasMore. The item list is saved to instance state and
 * restored when the view is recreated.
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
import cz.dornetix.synotliga.holder.ArticleLargeViewHolder;
import cz.dornetix.synotliga.holder.ArticleViewHolder;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.LoadMoreAdapter;
import cz.dornetix.synotliga.utils.ArticleClickListener;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ArticleListFragment extends RecyclerFragment {

    private ArticleAdapter adapter;
    /**
     * Read from the arguments in onCreateView; it stays 0 when no arguments were set.
     */
    private int teamId;

    public static ArticleListFragment newInstance(int teamId) {
        Bundle args = new Bundle();
        args.putInt("team", teamId);
        ArticleListFragment fragment = new ArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState); //RecyclerFragment

        if (getArguments() != null) teamId = getArguments().getInt("team");
        // Turning off change animations stops rows from crossfading when notifyItemChanged rebinds
        // them.
        if (recyclerView.getItemAnimator() != null)
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new ArticleAdapter();
        recyclerView.setAdapter(adapter);
        if (savedInstanceState != null) {
            ArrayList<Article> results = savedInstanceState.getParcelableArrayList("article");
            // Restored with reset=true; an empty saved list leaves the adapter empty, because
            // setItems ignores empty resets.
            if (results != null) adapter.setItems(results, true);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("article", adapter.getItems());
    }

    @Override
    protected void loadData() {
        super.loadData();
        // With nothing shown yet, the full loading state is used. Otherwise the current list stays
        // visible with the pull-to-refresh spinner.
        if (adapter.getItems().isEmpty()) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }
        new ArticleLoader(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ArticleLoader extends AsyncTask<Void, Void, Integer> {

        /**
         * A weak reference keeps a running task from holding a destroyed fragment. When it has
         * been cleared, doInBackground returns -1 and onPostExecute does nothing.
         */
        private final WeakReference fragmentRef;
        private final boolean reset;
        /**
         * Filled by loadArticles on the background thread and read only in onPostExecute on the
         * main thread.
         */
        private final ArrayList<Article> results = new ArrayList<>();

        ArticleLoader(ArticleListFragment fragment, boolean reset) {
            fragmentRef = new WeakReference(fragment);
            this.reset = reset;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ArticleListFragment fragment = (ArticleListFragment) fragmentRef.get();
            if (fragment != null) {
                // A refresh starts from 0. For paging, 40 items already shown give offset 40 and
                // request items 40 to 59.
                int offset = reset ? 0 : fragment.adapter.getItems().size();
                return App.getDataManager()
                        .loadArticles(results, fragment.teamId, offset, 20);
            }
            return -1; //error
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            ArticleListFragment fragment = (ArticleListFragment) fragmentRef.get();
            if (fragment != null) {
                fragment.adapter.setItems(results, reset);
                fragment.swipeRefreshLayout.setRefreshing(false);
                // Only a result of 0 counts as a successful load and updates lastUpdateTime.
                if (result == 0) fragment.lastUpdateTime = System.currentTimeMillis();
                fragment.setLoadingState(false);
                // With an empty list the error fills the screen. Otherwise the list stays and the
                // result is reported in a snackbar.
                if (fragment.adapter.getItemCount() == 0) {
                    fragment.showError(result);
                } else {
                    Tools.showFragmentSnackbar(result, fragment);
                }
            }
        }
    }

    private class ArticleAdapter extends LoadMoreAdapter implements ArticleClickListener {

        ArrayList<Article> items = new ArrayList<>();

        /**
         * A reset with an empty page keeps the old items, so a failed refresh does not clear the
         * list. An append rebinds the previous last row, whose layout code changes, and inserts
         * the new range. For 20 old and 20 new items, that is row 19 changed and rows 20 to 39
         * inserted.
         */
        private void setItems(ArrayList<Article> articles, boolean reset) {
            if (reset) {
                if (!articles.isEmpty()) {
                    items = articles;
                    notifyDataSetChanged();
                }
            } else {
                items.addAll(articles);
                notifyItemChanged(items.size() - articles.size() - 1);
                notifyItemRangeInserted(items.size() - articles.size(), articles.size());
            }
            loading = false;
            // A full page of 20 means another page may exist. With 19 or fewer, hasMore is false
            // and the load-more row goes away.
            hasMore = articles.size() >= 20;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view-type codes come from getItemViewType. Any code other than 3 or 2 goes to
            // LoadMoreAdapter.
            if (viewType == 3) {
                return ArticleLargeViewHolder
                        .create(LayoutInflater.from(parent.getContext()), parent)
                        .setClickListener(this);
            } else if (viewType == 2) {
                return ArticleViewHolder
                        .create(LayoutInflater.from(parent.getContext()), parent)
                        .setClickListener(this);
            } else return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected void loadMore() {
            super.loadMore();
            new ArticleLoader(ArticleListFragment.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions past the items belong to the load-more row and are not bound here.
            if (position < items.size()) {
                if (position == 0) {
                    ArticleLargeViewHolder item = (ArticleLargeViewHolder) holder;
                    // The first article uses the large holder. Its second argument is 0 when it is
                    // the only item and 1 otherwise.
                    item.bind(items.get(position), items.size() <= 1 ? 0 : 1);
                } else {
                    ArticleViewHolder item = (ArticleViewHolder) holder;
                    // Other rows get 3 when they are last, or when there are exactly two items,
                    // and 2 otherwise. With five items, positions 1 to 3 get 2 and position 4 gets
                    // 3.
                    int type = items.size() == 2 || position == items.size() - 1 ? 3 : 2;
                    item.bind(items.get(position), type);
                }
            }
        }

        @Override
        public int getItemCount() {
            int returnedSize = items.size();
            // One extra row for the load-more item while hasMore is true.
            return hasMore ? returnedSize + 1 : returnedSize;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < items.size())
                return position == 0 ? 3 : 2;
            else return 100;
        }

        ArrayList<Article> getItems() {
            return items;
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView, boolean imageLoaded) {
            ArticleActivity.openArticle(article, getActivity(), imageView, recyclerView, imageLoaded);
        }
    } //end ArticleAdapter
}
