/*
 * Lists videos for the league and team ids passed in the arguments, 20 at a time, with a footer
 * row that loads the next page. A refresh and a load-more both run LoadVideosTask on a thread
 * pool. Its reset flag chooses between offset 0 with list replacement and the current count as
 * offset with appending. On the main thread the task hands its results to
 * VideoAdapter.updateVideos and reports the outcome through the base class overlay or a snackbar.
 * The shown videos are parceled on save and put back into the adapter when the fragment is
 * recreated.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.VideoViewHolder;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.ui.LoadMoreAdapter;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoListFragment extends RecyclerFragment {

    private VideoAdapter adapter;

    /**
     * Both are read from the arguments and passed unchanged to loadVideos.
     */
    private int leagueId;
    private int teamId;

    public static VideoListFragment newInstance(int leagueId, int teamId) {
        Bundle args = new Bundle();
        args.putInt("leag", leagueId);
        args.putInt("team", teamId);

        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            Bundle args = getArguments();
            if (args != null) {
                leagueId = args.getInt("leag");
                teamId = args.getInt("team");
            }

            adapter = new VideoAdapter();

            recyclerView.setAdapter(adapter);

            if (savedInstanceState != null) {
                ArrayList<Video> list = savedInstanceState.getParcelableArrayList("video");
                if (list != null) {
                    // The restored rows replace the empty list. An empty saved list leaves the
                    // rows empty and sets hasMore to false.
                    adapter.updateVideos(list, true);

                    if (CNCData.isActive(view.getContext())) {
                        // reload if a restored video is still missing its stream url
                        for (Video video : list) {
                            // One paid video without files is enough, and break stops the scan so
                            // only one load starts.
                            if (video.isPaid() && video.getFiles().isEmpty()) {
                                loadData();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("video", adapter.getVideos());
    }

    @Override
    public void loadData() {
        // An empty list gets the full progress overlay. Otherwise the rows stay and only the swipe
        // spinner runs.
        if (adapter.getVideos().isEmpty()) {
            setLoadingState(true);
        } else {
            setLoadingState(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        // The refresh task is created with reset true, that is offset 0 and
        // replacing the list.
        new LoadVideosTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadVideosTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<VideoListFragment> fragmentRef;
        /**
         * Passed to loadVideos for the page and then to updateVideos. In a refresh this very list
         * becomes the adapter's list.
         */
        private final ArrayList results = new ArrayList();
        private final boolean reset;

        LoadVideosTask(VideoListFragment fragment, boolean reset) {
            fragmentRef = new WeakReference<>(fragment);
            this.reset = reset;
        }

        protected Integer fetchVideos(Void... params) {
            VideoListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // With reset true the offset is 0, as for a refresh. With reset false the offset
                // is the current count, as for load-more. For example, 40 videos shown loads 20
                // starting at 40.
                int offset = reset ? 0 : fragment.adapter.getVideos().size();
                return App.getDataManager().loadVideos(results, fragment.leagueId, fragment.teamId, offset, 20);
            }
            return -1;
        }

        protected void onLoaded(Integer result) {
            super.onPostExecute(result);

            VideoListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // A refresh replaces the list only when results is non-empty, so a failed refresh
                // keeps the old rows.
                fragment.adapter.updateVideos(results, reset);

                fragment.swipeRefreshLayout.setRefreshing(false);

                if (result == 0) {
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }

                fragment.setLoadingState(false);

                // On success with no rows the overlay shows the no-videos text.
                // setRetryVisible(false) affects only later showError calls, since setLoadingState
                // has already hidden the button.
                if (fragment.adapter.getItemCount() == 0) {
                    if (result == 0) {
                        // success but no videos
                        fragment.showMessage(fragment.swipeRefreshLayout.getContext().getString(R.string.no_videos));
                        fragment.setRetryVisible(false);
                    } else {
                        fragment.showError(result);
                    }

                } else {
                    Tools.showFragmentSnackbar(result, fragment);
                }
            }
        }

        @Override
        protected Integer doInBackground(Void[] voids) {
            return fetchVideos(voids);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoaded(result);
        }
    }

    private class VideoAdapter extends LoadMoreAdapter implements VideoClickListener {

        ArrayList<Video> videos = new ArrayList<>();

        /**
         * With clear set, the list is replaced, but only by non-empty data. Otherwise rows are
         * appended and announced as a range: 40 shown plus 20 new inserts positions 40 to 59.
         */
        private void updateVideos(ArrayList<Video> list, boolean clear) {
            if (clear) {
                if (!list.isEmpty()) { // we have new data
                    videos = list;
                    notifyDataSetChanged();
                }
            } else {
                videos.addAll(list);
                notifyItemRangeInserted(videos.size() - list.size(), list.size());
            }

            loading = false;
            // A full page of 20 means more may follow. A page of 13 ends paging and removes the
            // footer row.
            hasMore = list.size() >= 20;
            // Position videos.size() is the footer row, so this redraws it with the new loading
            // state.
            notifyItemChanged(videos.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return VideoViewHolder.create(LayoutInflater.from(parent.getContext()), parent).setListener(this);

            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < videos.size()) { // because of loading more item
                ((VideoViewHolder) holder).bind(videos.get(position));
            }
        }

        /**
         * super.loadMore runs first. Then a task with reset false appends the next page after the
         * rows shown now.
         */
        @Override
        protected void loadMore() {
            super.loadMore();

            new LoadVideosTask(VideoListFragment.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public int getItemCount() {
            // The extra row is the load-more footer, present only while hasMore is true.
            // getItemViewType gives it type 100 and gives videos type 0.
            return hasMore ? videos.size() + 1 : videos.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position < videos.size() ? 0 : 100;
        }

        ArrayList<Video> getVideos() {
            return videos;
        }

        @Override
        public void onVideoClick(Video video, ImageView thumbView) {
            VideoPlayerActivity.startVideo(video, getActivity(), thumbView, recyclerView);
        }
    }
}
