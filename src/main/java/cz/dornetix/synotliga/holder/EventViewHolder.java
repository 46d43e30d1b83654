/*
 * Renders one match event row: HTML text, minute, a type icon and an optional video thumbnail. The
 * constructor measures the whole item at the screen width to learn the thumbnail width and fixes
 * the video holder height at a 720 to 1260 ratio of it. bind applies card style and highlight,
 * strips img tags before parsing the HTML, picks text weight, colour and icon from the event type,
 * and shows or hides the video block. The video is kept in a field so a tap forwards it with the
 * thumbnail to the listener.
 */
package cz.dornetix.synotliga.holder;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.model.Event;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.ui.GroupedCardView;
import cz.dornetix.synotliga.utils.VideoClickListener;
import cz.dornetix.tools.Tools;

public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView title;
    private final TextView timeView;
    private final ImageView icon;
    private final View videoContainer;
    private final ImageView thumbnail;
    private final View badge;
    private final GroupedCardView card;
    private final View highlight;

    private Video video;
    private VideoClickListener clickListener;

    private EventViewHolder(View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.item_text);
        timeView = itemView.findViewById(R.id.item_description);
        icon = itemView.findViewById(R.id.item_icon);
        videoContainer = itemView.findViewById(R.id.item_image_holder);
        thumbnail = itemView.findViewById(R.id.item_image);
        badge = itemView.findViewById(R.id.item_badge);
        card = itemView.findViewById(R.id.card);
        card.setBaseMargin((int) itemView.getResources().getDimension(R.dimen.card_base_margin));
        card.setCornerRadius(itemView.getResources().getDimension(R.dimen.base_corner_diameter));
        highlight = itemView.findViewById(R.id.item_highlight);

        // set image holder height
        itemView.measure(View.MeasureSpec.makeMeasureSpec(Tools.getScreenWidth(itemView.getContext()), View.MeasureSpec.EXACTLY), 0);
        int width = thumbnail.getMeasuredWidth();
        ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
        // Multiplying before dividing keeps integer precision; a 1080 px thumbnail gives 720 *
        // 1080 / 1260 = 617 px.
        params.height = 720 * width / 1260;

        itemView.findViewById(R.id.item_click_view).setOnClickListener(this);

        cz.dornetix.synotliga.tools.Tools.applyFonts(itemView);
    }

    public static EventViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.match_event_item, parent, false);
        return new EventViewHolder(itemView);
    }

    public EventViewHolder setClickListener(VideoClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public void bind(Event event, int cardStyle) {

        card.setCardStyle(cardStyle);

        // no highlight for card styles 0 and 3
        if (cardStyle == 0 || cardStyle == 3) {
            highlight.setVisibility(View.GONE);
        } else {
            highlight.setVisibility(View.VISIBLE);
        }

        // clean title
        String noImgText = event.getText().replaceAll("(<(/)img>)|(<img.+?>)","");

        // The regex drops closing img tags and any opening img tag up to its first '>', so the
        // parsed text holds no image spans; since '.' does not match a line break, a tag split
        // across lines is left in place.
        Spanned spanned = Html.fromHtml(noImgText, Html.FROM_HTML_MODE_LEGACY);
        title.setText(spanned);

        // Type 2 gets bold text in the goal colour, type 1 bold text in the default colour, any
        // other type normal weight in the default colour; each branch sets both properties so
        // recycled rows lose earlier styling.
        if (event.getType() == 2) {
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.event_goal_foreground));
        } else if (event.getType() == 1) {
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.event_default_foreground));
        } else {
            title.setTypeface(null, Typeface.NORMAL);
            title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.event_default_foreground));
        }

        // The time string is shown as given, with no formatting.
        timeView.setText(event.getTime());

        // Types without an icon (important, time, video, unknown) keep 0 and hide the icon.
        int resId = 0;
        switch (event.getType()) {
            case 2:
                resId = R.drawable.ic_event_goal;
                break;
            case 6:
                resId = R.drawable.ic_event_red;
                break;
            case 3:
                resId = R.drawable.ic_event_sub;
                break;
            case 5:
                resId = R.drawable.ic_event_yellow;
                break;
            case 7:
                resId = R.drawable.ic_event_yellow_red;
                break;
        }

        if (resId != 0) {
            icon.setImageResource(resId);
            icon.setVisibility(View.VISIBLE);
        } else {
            // Clearing the image as well as hiding it stops a recycled row from keeping the
            // previous event's icon.
            icon.setImageBitmap(null);
            icon.setVisibility(View.GONE);
        }

        // The field is overwritten on every bind, so a tap on a row without video passes null to
        // the listener.
        video = event.getVideo();
        if (video != null) {

            videoContainer.setVisibility(View.VISIBLE);
            badge.setVisibility(video.isPaid() ? View.VISIBLE : View.GONE);
            // The paid badge and the thumbnail are only touched while a video exists; the
            // container is hidden otherwise.
            cz.dornetix.synotliga.tools.Tools.loadImage(video.getLargeImageUrl(), thumbnail);

            // transition name
            String transitionName = getClass().getName() + video.getId();
            ViewCompat.setTransitionName(thumbnail, transitionName);

        } else {
            videoContainer.setVisibility(View.GONE);
            thumbnail.setImageBitmap(null);

            // Resetting to an empty name stops a recycled row from keeping the transition name of
            // the video it showed before.
            ViewCompat.setTransitionName(thumbnail, "");
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onVideoClick(video, thumbnail);
        }
    }
}
