/*
 * Extends the shared video player activity with a static launcher and a shared-element entry
 * animation. startVideo either shows the purchase dialog for a paid video when CNCData is not
 * active, or packs the video's data into an Intent and starts this activity with a scene
 * transition from the tapped thumbnail. On arrival, prepareInitialTransition reads the transition
 * name, thumbnail URL and overlay flag back from those extras. It postpones the enter transition
 * until Glide has loaded or failed to load the thumbnail, and registers a one-shot listener on the
 * shared-element transition. The other overrides supply the preferred quality from settings and
 * log analytics.
 */
package cz.dornetix.synotliga;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import cz.dornetix.synotliga.model.Video;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;

public class VideoPlayerActivity extends cz.dornetix.videoplayer.VideoPlayerActivity {

    public static void startVideo(Video video, Activity activity, ImageView imageView, RecyclerView recyclerView) {
        // Returns at once when Tools.isActivityAlive reports false, so nothing is launched or
        // logged.
        if (!Tools.isActivityAlive(activity)) return;
        // A paid video needs CNCData.isActive to be true; otherwise only the info dialog is shown,
        // with no launch and no analytics.
        if (video.isPaid() && !CNCData.isActive(activity)) {
            PurchaseActivity.showInfoDialog(activity);
        } else {
            String transName = ViewCompat.getTransitionName(imageView);
            // The scene transition needs a shared-element name, so an image without one starts
            // nothing and logs nothing.
            if (transName != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView, transName);
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                // The extra keys are contracts with the receiving side; "trna", "vith" and "trov"
                // are read back in prepareInitialTransition below.
                intent.putExtra("apna", activity.getString(R.string.package_name));
                intent.putExtra("vstu",
                        "https://pubads.g.doubleclick.net/gampad/ads?iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&description_url=http%3A%2F%2Fpublisher.example&tfcd=0&npa=0&sz=1280x720&cust_params=Area%3Dostatni%26Template%3Dbigplayer_play%26site%3Dexample%26target_position%3Dpreroll_1&min_ad_duration=6000&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=");
                intent.putExtra("maac", MainActivity.class.getName());
                intent.putExtra("viac", VideoPlayerActivity.class.getName());
                intent.putParcelableArrayListExtra("vifi", video.getFiles());
                intent.putExtra("viid", video.getId());
                intent.putExtra("vina", video.getTitle());
                intent.putExtra("vith", video.getLargeImageUrl());
                intent.putExtra("trna", transName);
                // Whether the image lies inside the RecyclerView decides the overlay flag that
                // prepareInitialTransition passes to setSharedElementsUseOverlay.
                intent.putExtra("trov", cz.dornetix.synotliga.tools.Tools.isViewInside(recyclerView, imageView));
                activity.startActivity(intent, options.toBundle());

                //analytics
                Analytics.logSelectContent("video", video.getIdString(), video.getTitle());
                Analytics.logVideoPlay(video);
            }
        }
    }

    @Override
    protected int getPrefferedVideoQuality() {
        // The quality comes from the user's stored setting instead of a fixed value.
        return SettingsManager.getVideoQuality(this);
    }

    @Override
    public void onVideoPlaybackStarted() {

    }

    @Override
    protected void prepareInitialTransition(Bundle savedInstanceState) {
        super.prepareInitialTransition(savedInstanceState);
        // The thumbnail must be visible to act as the shared-element target while the video is not
        // yet shown.
        thumbImage.setVisibility(View.VISIBLE);

        String transName = getIntent().getStringExtra("trna");
        String thumbUrl = getIntent().getStringExtra("vith");
        // The same name the launcher put in the extras, so the framework can pair this view with
        // the tapped image.
        ViewCompat.setTransitionName(thumbImage, transName);
        // If the extra is missing, the default is true, so the overlay is used.
        getWindow().setSharedElementsUseOverlay(getIntent().getBooleanExtra("trov", true));
        // The enter transition waits until the thumbnail is ready. Both Glide callbacks below
        // restart it, so a failed load does not leave the screen stuck.
        supportPostponeEnterTransition();
        Glide.with(this)
                .load(thumbUrl)
                .apply(RequestOptions.noTransformation().dontAnimate())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        supportStartPostponedEnterTransition();
                        // Returning false lets Glide carry on with its normal handling of the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        supportStartPostponedEnterTransition();
                        return false;
                    }
                }).into(thumbImage);

        //load video when shared element transition ends
        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                if (exoPlayer != null) initPlayer(savedInstanceState);
                getWindow().getSharedElementEnterTransition().removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                getWindow().getSharedElementEnterTransition().removeListener(this);
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
    }

    @Override
    protected void onPictureInPictureModeEntered() {
        super.onPictureInPictureModeEntered();
        // The parent handling runs first, then the event is logged with no parameters.
        Analytics.logEvent("picture_in_picture", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is logged on every resume, including a return from the background.
        Analytics.logScreenView("Video", this);
    }
}
