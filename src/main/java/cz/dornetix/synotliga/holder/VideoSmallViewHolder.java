/*
 * Builds and binds a compact RecyclerView row for one video. create inflates the layout, and the
 * constructor looks up the child views, applies fonts and sizes the clickable area to the
 * thumbnail's measured height. bind fills in the title, relative date, paid badge and small
 * thumbnail, and gives the thumbnail a transition name. A click then hands the last bound video
 * and the thumbnail view to the listener set through setListener. The padding helpers let the
 * caller give the row a wider gap on one side.
 */
package cz.dornetix.synotliga.holder;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.tools.Tools;
import cz.dornetix.synotliga.utils.VideoClickListener;

public class VideoSmallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Dp values converted to pixels with the system density: at density 2.0 these become 16 and 32
     * pixels, and the int cast drops any fraction.
     */
    private static final int smallPadding = (int)(8 * Resources.getSystem().getDisplayMetrics().density);
    private static final int largePadding = (int)(16 * Resources.getSystem().getDisplayMetrics().density);

    private final View itemView;
    private final ImageView thumbnail;
    private final TextView titleView, dateView;
    private final View premiumBadge;
    private Video video;
    private VideoClickListener listener;

    private VideoSmallViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        thumbnail = itemView.findViewById(R.id.image);
        titleView = itemView.findViewById(R.id.title);
        dateView = itemView.findViewById(R.id.date);
        premiumBadge = itemView.findViewById(R.id.badge);

        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);

        // Measuring with zero specs means an unspecified size, so the thumbnail container reports
        // its natural height, which the clickable area then copies.
        itemView.measure(0, 0);
        View heightReference = itemView.findViewById(R.id.thumbnail_container);
        View clickableArea = itemView.findViewById(R.id.container);
        ViewGroup.LayoutParams params = clickableArea.getLayoutParams();
        params.height = heightReference.getMeasuredHeight();

        clickableArea.setOnClickListener(this);
    }

    public static VideoSmallViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_video_small, parent, false);
        return new VideoSmallViewHolder(view);
    }

    public VideoSmallViewHolder setListener(VideoClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only the right padding varies, large when true and small when false; left, top and bottom
     * are set to zero.
     */
    void setRightAlignedPadding(boolean withPadding) {
        itemView.setPadding(0, 0, withPadding ? largePadding : smallPadding, 0);
    }

    void setLeftAlignedPadding() {
        itemView.setPadding(largePadding, 0, smallPadding, 0);
    }

    public void bind(Video video) {
        this.video = video;

        titleView.setText(video.getTitle());
        dateView.setText(Tools.formatRelativeTime(video.getDate()));
        premiumBadge.setVisibility(video.isPaid() ? View.VISIBLE : View.GONE);

        Tools.loadImage(video.getSmallImageUrl(), thumbnail);

        // The class-name prefix keeps this name apart from the one VideoViewHolder gives the same
        // video, so each thumbnail carries its own shared-element name.
        String transitionName = this.getClass().getName() + video.getId();
        ViewCompat.setTransitionName(thumbnail, transitionName);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set; the video passed is whatever bind stored
        // last.
        if (listener != null) {
            listener.onVideoClick(video, thumbnail);
        }
    }
}
