/*
 * Shows a read-only list of match events supplied from outside through setMatch, with refresh and
 * retry turned off. reload turns the match's events into Items, each tagged with a position code,
 * and swaps them into the adapter. When there are no events, loadState decides between the
 * loading, empty and error states. setMatch can arrive before the view exists. The adapter is then
 * null, and the reload in onCreateView picks up the stored match.
 */
package cz.dornetix.synotliga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.synotliga.Constants;
import cz.dornetix.synotliga.VideoPlayerActivity;
import cz.dornetix.synotliga.holder.EventViewHolder;
import cz.dornetix.synotliga.holder.SimpleViewHolder;
import cz.dornetix.synotliga.model.Event;
import cz.dornetix.synotliga.model.Item;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.utils.VideoClickListener;

import java.util.ArrayList;

public class FeedFragment extends RecyclerFragment implements Constants {

    private EventAdapter adapter;
    private MatchData match;
    /**
     * Starts at -1, so the list shows as loading until setMatch supplies a state.
     */
    private int loadState = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState); //RecyclerFragment
        setRefreshEnabled(false);
        setRetryVisible(false);
        if (recyclerView.getItemAnimator() != null)
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new EventAdapter();
        adapter.reload();
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    public void setMatch(MatchData match, int loadState) {
        this.match = match;
        this.loadState = loadState;
        // Before onCreateView the adapter does not exist yet, so only the fields are stored.
        if (adapter != null) adapter.reload();
    }

    private class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements VideoClickListener {

        ArrayList<Item> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 15) {
                return EventViewHolder
                        .create(inflater, parent)
                        .setClickListener(this);
            } else {
                return SimpleViewHolder.createEmpty(parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            Item item = items.get(position);
            if (viewType == 15) {
                EventViewHolder viewHolder = (EventViewHolder) holder;
                viewHolder.bind((Event) item.payload, item.position);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row is an event row, code 15.
            return 15;
        }

        void reload() {
            ArrayList<Item> list = new ArrayList<>();
            if (match != null) {
                ArrayList<Event> events = match.getEvents();
                for (int i = 0; i < events.size(); i++) {
                    Event e = events.get(i);
                    // Position codes: a single event gets 0, the first of several gets 1, the last
                    // gets 3 and the rest get 2. Three events give 1, 2, 3.
                    if (i == 0) {
                        list.add(new Item(15, events.size() == 1 ? 0 : 1, e));
                    } else if (i == events.size() - 1) {
                        list.add(new Item(15, 3, e));
                    } else {
                        list.add(new Item(15, 2, e));
                    }
                }
            }
            // With no events, the value of loadState picks the state shown. -1 means still
            // loading, 0 means an empty list with no error, and other values are passed to
            // showError.
            if (list.isEmpty()) {
                if (loadState == -1) setLoadingState(true);
                else if (loadState == 0) {
                    setLoadingState(false);
                } else showError(loadState);
            } else {
                // When events exist, showError receives 0, the value the comment above treats as
                // no error.
                showError(0);
            }
            // The whole list is replaced and fully redrawn, because any event may have changed its
            // position code.
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public void onVideoClick(Video video, ImageView imageView) {
            VideoPlayerActivity.startVideo(video, getActivity(), imageView, recyclerView);
        }
    } //end EventAdapter
}
