/*
 * Base adapter for paged lists. When attached to a RecyclerView with a LinearLayoutManager, it
 * watches scrolling and calls loadMore once the last item is visible, but only while hasMore is
 * true and no load is running. This class only ever sets loading to true, so a subclass has to
 * supply the items, set hasMore and reset loading after each page for paging to continue. View
 * type 100 inflates the progress cell and every other type gets an empty holder.
 */
package cz.dornetix.synotliga.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.holder.SimpleViewHolder;

public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected boolean hasMore = false;
    protected boolean loading = false;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // With any other layout manager no scroll listener is added, and loadMore is never
        // triggered automatically.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int itemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With 20 items, a last visible position of 19 triggers a load. The loading
                    // flag stops repeated calls from further scroll events until it is reset.
                    if (hasMore && !loading && lastVisibleItem >= itemCount - 1) {
                        loadMore();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A subclass's getItemViewType has to return 100 for the row where the progress cell
        // should appear.
        if (viewType == 100) {
            View view = inflater.inflate(R.layout.cell_progress, parent, false);
            return SimpleViewHolder.wrap(view);
        }

        return SimpleViewHolder.createEmpty(parent);
    }

    /**
     * Overrides should call super or set loading themselves; otherwise every scroll event at the
     * end starts another load.
     */
    protected void loadMore() {
        loading = true;
    }
}
