/*
 * Shows a group of videos. The first is a large header card with thumbnail, title, relative date
 * and paid badge, and the rest form a horizontal strip of VideoSmallViewHolder cells. bind stores
 * the list that both the header and the inner adapter read, so the adapter's positions are shifted
 * by one past the header video. Clicks on the header or on any strip cell go to the single
 * VideoClickListener set through setClickListener.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;

public class VideoGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView thumbnail;
    private final TextView titleView;
    private final TextView dateView;
    private final View premiumBadge;
    private final VideoGroupAdapter adapter;
    private final View headerClickArea;
    private VideoClickListener clickListener;
    private ArrayList videos;

    private VideoGroupViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(R.id.iv_thumbnail);
        titleView = itemView.findViewById(R.id.tv_title);
        dateView = itemView.findViewById(R.id.tv_duration);
        premiumBadge = itemView.findViewById(R.id.v_live);

        // Thumbnail height follows the item width and the ratio of the two dimensions
        View imageContainer = itemView.findViewById(R.id.thumbnail_container);
        // The item's layout params come from the parent given to inflate and must be margin params
        // for this cast; the left margin is counted twice, once per side, when the image is sized.
        float margin = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).leftMargin;
        float cardHeight = itemView.getResources().getDimension(R.dimen.video_card_height);
        float cardWidth = itemView.getResources().getDimension(R.dimen.video_card_width);
        // On a 1080 px screen with a 16 px margin and card dimensions of 180 by 320, the image is
        // 1048 wide and (int) (1048 × 180 / 320) = 589 high.
        int imageWidth = Tools.getScreenWidth(itemView.getContext()) - 2 * (int) margin;

        ViewGroup.LayoutParams imageParams = imageContainer.getLayoutParams();
        imageParams.height = (int) (imageWidth * cardHeight / cardWidth);

        RecyclerView list = itemView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setNestedScrollingEnabled(false);

        adapter = new VideoGroupAdapter();
        list.setAdapter(adapter);

        // Tools is written out in full here because the imported Tools is a different class from
        // another package.
        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);

        headerClickArea = itemView.findViewById(R.id.click_area);
        headerClickArea.setOnClickListener(this);
    }

    public static VideoGroupViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new VideoGroupViewHolder(inflater.inflate(R.layout.item_video_group, parent, false));
    }

    public VideoGroupViewHolder setClickListener(VideoClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public void bind(ArrayList videos) {
        this.videos = videos;
        // The list is stored before notifying, so the inner adapter reads the new videos when it
        // rebinds.
        adapter.notifyDataSetChanged();

        // videos must be non-empty, since its first element is the header video.
        Video video = (Video) videos.get(0);
        titleView.setText(video.getTitle());
        dateView.setText(cz.dornetix.synotliga.tools.Tools.formatRelativeTime(video.getDate()));
        premiumBadge.setVisibility(video.isPaid() ? View.VISIBLE : View.GONE);
        cz.dornetix.synotliga.tools.Tools.loadImage(video.getLargeImageUrl(), thumbnail);

        // The transition name is this class's full name followed by the video id, so each video's
        // thumbnail gets its own name.
        String transitionKey = getClass().getName() + video.getId();
        ViewCompat.setTransitionName(thumbnail, transitionKey);

        // The header keeps a small bottom margin only when a strip follows it; with a single video
        // its bottom margin is zero.
        if (videos.size() > 1) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerClickArea.getLayoutParams();
            params.bottomMargin = (int) headerClickArea.getResources().getDimension(R.dimen.small_margin);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerClickArea.getLayoutParams();
            params.bottomMargin = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Guards against a click that arrives before the first bind.
        if (clickListener != null && videos != null && !videos.isEmpty()) {
            clickListener.onVideoClick((Video) videos.get(0), thumbnail);
        }
    }

    private class VideoGroupAdapter extends RecyclerView.Adapter implements VideoClickListener {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemPosition = position + 1; // Skip first item
            Video video = (Video) videos.get(itemPosition);
            VideoSmallViewHolder vh = (VideoSmallViewHolder) holder;
            vh.bind(video);

            // Strip cell 0 shows video 1 and takes left-aligned padding. Later cells take
            // right-aligned padding and are told whether they are last: with four videos, cell 2
            // maps to video 3, which equals size − 1.
            if (position == 0) {
                vh.setLeftAlignedPadding();
            } else {
                boolean lastItem = itemPosition == videos.size() - 1;
                vh.setRightAlignedPadding(lastItem);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell reports clicks to this adapter, which forwards them to the outer listener
            // as it stands at click time, so a listener set after the cells exist is still used.
            return VideoSmallViewHolder.create(LayoutInflater.from(parent.getContext()), parent).setListener(this);
        }

        @Override
        public void onVideoClick(Video video, ImageView thumbnail) {
            if (clickListener != null) {
                clickListener.onVideoClick(video, thumbnail);
            }
        }

        @Override
        public int getItemCount() {
            // No list yet, or one video or none, gives an empty strip; otherwise there is one cell
            // per video after the header.
            return videos != null && videos.size() > 1 ? videos.size() - 1 : 0;
        }
    }
}
