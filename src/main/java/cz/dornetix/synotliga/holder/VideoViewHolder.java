/*
 * Builds and binds a full-width RecyclerView row for one video, working like the compact holder
 * but loading the large image. The constructor sizes the thumbnail so its height keeps the ratio
 * of the two thumbnail dimension resources across the screen width minus the row's side margins.
 * bind stores the shown video, and a click on the container passes it with the thumbnail to the
 * listener, if one is set.
 */
package cz.dornetix.synotliga.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.Tools;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView thumbnail;
    private final TextView titleView, dateView;
    private final View premiumBadge;
    private Video video;
    private VideoClickListener listener;

    private VideoViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(R.id.image);
        titleView = itemView.findViewById(R.id.title);
        dateView = itemView.findViewById(R.id.date);
        premiumBadge = itemView.findViewById(R.id.badge);

        // Setup proper thumbnail height
        View thumb = itemView.findViewById(R.id.thumbnail);
        // The root must carry margin layout params; create inflates against the parent without
        // attaching, so the root takes its layout params from that parent. Only the left margin is
        // read, and it is counted for both sides.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        int margin = params.leftMargin;
        float width = itemView.getResources().getDimension(R.dimen.video_thumbnail_width);
        float height = itemView.getResources().getDimension(R.dimen.video_thumbnail_height);
        ViewGroup.LayoutParams thParams = thumb.getLayoutParams();
        // Example: a 1080 px screen, a 16 px margin and dimensions of 320 by 180 give (1080 - 32)
        // * 180 / 320 = 589.5, truncated to 589.
        thParams.height = (int)((Tools.getScreenWidth(itemView.getContext()) - 2 * margin) * height / width);

        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);

        // Click listener
        View clickableArea = itemView.findViewById(R.id.container);
        clickableArea.setOnClickListener(this);
    }

    public static VideoViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    public VideoViewHolder setListener(VideoClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Video video) {
        this.video = video;

        titleView.setText(video.getTitle());
        dateView.setText(cz.dornetix.synotliga.tools.Tools.formatRelativeTime(video.getDate()));
        premiumBadge.setVisibility(video.isPaid() ? View.VISIBLE : View.GONE);

        cz.dornetix.synotliga.tools.Tools.loadImage(video.getLargeImageUrl(), thumbnail);

        // Same naming scheme as the compact holder, so the two holders never share a transition
        // name for one video.
        String transitionName = this.getClass().getName() + video.getId();
        ViewCompat.setTransitionName(thumbnail, transitionName);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onVideoClick(video, thumbnail);
        }
    }
}
