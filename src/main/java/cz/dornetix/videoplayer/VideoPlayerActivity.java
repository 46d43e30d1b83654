/*
 * Plays one video, chosen from a list of quality variants passed in the launching Intent, through
 * ExoPlayer with an IMA ads loader, and adds picture-in-picture, a quality picker and an error
 * dialog. Startup runs handleIntent, then initViews to build the player, then initPlayer, then
 * prepareVideo; prepareVideoUrl and getVideoUrl pick a file and preparePlayer loads it. The picked
 * quality lives in videoQuality and the playback position in videoPosition, which survive pause
 * and recreation. The flags videoStarted, pipModeEntered and pipModeUsed carry state between the
 * player callbacks and the lifecycle methods. Closing always goes through closePressed, which
 * releases the player before finishing.
 */
package cz.dornetix.videoplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.mediarouter.app.MediaRouteButton;

import cncvideo.R;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the ExoPlayer listener in initViews, so the state, error, size and
 * first-frame callbacks below drive the UI.
 */
public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener {
    public static final String PARAM_APP_NAME = "apna";
    /**
     * Activity brought to front when the player is closed after PiP mode was used.
     */
    public static final String PARAM_MAIN_ACTIVITY = "maac";
    /**
     * Activity whose task is excluded from recents when the player is closed. If not set
     * {@link VideoPlayerActivity} is used as value.
     */
    public static final String PARAM_VIDEO_ACTIVITY = "viac";
    public static final String PARAM_TRANSITION_NAME = "trna";
    public static final String PARAM_TRANSITION_OVERLAY = "trov";
    public static final String PARAM_VIDEO_FILES = "vifi";
    public static final String PARAM_VIDEO_ID = "viid";
    public static final String PARAM_VIDEO_NAME = "vina";
    public static final String PARAM_VIDEO_THUMB = "vith";
    public static final String PARAM_VIDEO_TEXT = "vitx";
    /**
     * Whether the video is a live stream
     */
    public static final String PARAM_LIVE_STREAM = "lvst";
    /**
     * VAST url
     */
    public static final String PARAM_VAST_URL = "vstu";
    /**
     * Bundle keys used only by onSaveInstanceState and initPlayer, plus onCreate for the quality
     * key.
     */
    private static final String KEY_TIME = "tm";
    private static final String KEY_STARTED = "st";
    private static final String KEY_VIDEO_QUALITY = "vq";
    protected boolean isLiveStream;
    protected ArrayList<VideoFile> videoFiles;
    /**
     * Zero means "choose automatically from connection quality"; any other value is a quality in
     * the units of VideoFile.getQuality, and getVideoUrl overwrites it with the quality actually
     * picked.
     */
    protected int videoQuality;
    protected ImaAdsLoader adsLoader;
    protected ImageView errorIcon;
    protected ImageView thumbImage;
    protected SimpleExoPlayer exoPlayer;
    protected PlayerView videoView;
    /**
     * Set by handleIntent; prepareVideo reads the name, thumbnail and text extras from it.
     */
    protected Intent startIntent;
    @Nullable
    private String errorMessage;
    /**
     * Milliseconds; written in onPause and restored by initPlayer, then applied by the seek in
     * onResume.
     */
    private long videoPosition = 0;
    /**
     * Becomes true at the first STATE_READY; it gates the one-time error retry, the end-of-video
     * close and the PiP bookkeeping.
     */
    private boolean videoStarted = false;
    private boolean activityPaused = false;
    /**
     * True from entering PiP until the next onResume; onStop uses it to treat stopping while in
     * PiP as the user closing the PiP window.
     */
    private boolean pipModeEntered = false;
    /**
     * Stays true once PiP has been used, so closePressed knows to bring the main activity forward.
     */
    private boolean pipModeUsed = false;
    private boolean errorRetried = false;
    /**
     * Starts at zero so pictureInPicturePressed refuses PiP until the player has reported a real
     * size.
     */
    private VideoSize videoSize = new VideoSize(0, 0);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Touches the decor view before super.onCreate, so the window and decor exist before the
        // window flags and insets listener below are set.
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);

        // handleIntent returns false when no video files were passed; the activity ends before any
        // views or player are created.
        if (!handleIntent(getIntent())) {
            finish();
            return;
        }

        // Routes Back through closePressed so it follows the same release and recents handling as
        // every other way of closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closePressed();
            }
        });

        // The ads loader must exist before initViews, because the media source factory's ads
        // loader provider returns this field.
        adsLoader = new ImaAdsLoader.Builder(this)
               .setAdEventListener(adEvent -> {})
              .setAdErrorListener(adErrorEvent -> {})
                .build();


        // Saved state wins over the overridable preference, so a quality picked by hand survives
        // rotation.
        videoQuality = getPrefferedVideoQuality();
        if (savedInstanceState != null) {
            videoQuality = savedInstanceState.getInt(KEY_VIDEO_QUALITY, videoQuality);
        }

        initViews();

        if (!isInMultiWindowMode()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // do not enable fullscreen mode in split-screen mode
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        final View main = findViewById(R.id.a);
        // Pads only the top by the status bar height, leaving the other edges under the system
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                    0, 0);
            return insets;
        });

        ImageButton settingsBtn = findViewById(R.id.h);
        // Quality choice makes sense only with more than one file; settingsPressed checks the same
        // condition again.
        if (videoFiles != null && videoFiles.size() > 1) {
            settingsBtn.setVisibility(View.VISIBLE);
        } else {
            settingsBtn.setVisibility(View.GONE);
        }

        ImageButton pip = findViewById(R.id.e);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            pip.setVisibility(View.VISIBLE);
        } else {
            pip.setVisibility(View.GONE);
        }

        MediaRouteButton mrb = findViewById(R.id.j);
        mrb.setVisibility(View.GONE);

        // With no saved state and a transition name in the Intent, starting is left to
        // prepareInitialTransition, which subclasses can override to wait for the transition.
        if (savedInstanceState != null) {
            initPlayer(savedInstanceState);
        } else {
            if (TextUtils.isEmpty(getIntent().getStringExtra(PARAM_TRANSITION_NAME))) {
                initPlayer(null);
            } else {
                prepareInitialTransition(null);
            }
        }
    }

    /**
     * Starts at position 0; delegates to the two-argument preparePlayer.
     */
    private void preparePlayer(@NonNull String url) {
        preparePlayer(url, 0);
    }

    /**
     * Always loads from position 0; a restored videoPosition is applied later by the seek in
     * onResume. When no URL can be picked, prepareVideoUrl has already shown the error dialog, so
     * nothing is prepared.
     */
    private void prepareVideo() {
        final String url = prepareVideoUrl();
        if (url != null) {
            prepareVideo(url, 0);
            if (startIntent != null) {
                onVideoPlaybackStarted();
            }
        }
    }

    /**
     * Builds a MediaItem for the URL, with the VAST extra as ad tag, and hands it to the existing
     * exoPlayer, so initViews must have run first. The player then starts playing on its own once
     * ready.
     */
    private void preparePlayer(@NonNull String url, long position) {
        String applicationName = getIntent().getStringExtra(PARAM_APP_NAME);
        String vastUrl = getIntent().getStringExtra(PARAM_VAST_URL);

        // This bandwidth-aware data source factory feeds only the HlsMediaSource built below; the
        // other branches load through the player's own media source factory.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this,
                                applicationName),
                        bandwidthMeter);

        Uri videoUri = Uri.parse(url);
        // An empty or missing VAST extra leaves the ad tag null, so no ads are requested.
        Uri vastUri = !TextUtils.isEmpty(vastUrl) ? Uri.parse(vastUrl) : null;

        // Stops the current playback and rewinds before the new item replaces it, as when
        // switching quality from the settings sheet.
        exoPlayer.stop();
        exoPlayer.seekTo(0);

        // HLS is recognised purely by ".m3u8" appearing anywhere in the URL, query string
        // included.
        if (url.contains(".m3u8")) {
            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(videoUri);
            builder.setAdTagUri(vastUri);
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);

            MediaItem mediaItem = builder.build();

            // This is the MediaSource representing the media to be played.
            HlsMediaSource hlsMediaSource =
                    new HlsMediaSource
                            .Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);

            // setMediaSource hands ExoPlayer a finished source, which skips the
            // DefaultMediaSourceFactory and its ads loader. Non-live HLS goes through setMediaItem
            // and so keeps the ad tag. Neither HLS branch passes the position argument.
            if (isLiveStream) {
                exoPlayer.setMediaSource(hlsMediaSource);
            } else {
                exoPlayer.setMediaItem(mediaItem);
            }

            // Prepare the player with the source.
            exoPlayer.prepare();
        } else {
            MediaItem.Builder builder = new MediaItem.Builder();
            builder.setUri(videoUri);
            builder.setAdTagUri(vastUri);

            MediaItem mediaItem = builder.build();

            // Only this branch starts at the requested position, for example 45000 ms when the
            // quality is changed mid-video.
            exoPlayer.setMediaItem(mediaItem, position);
            // Prepare the player with the source.
            exoPlayer.prepare();
        }

        // Switches the controller's visible children to match the live flag read by handleIntent.
        styleAsLiveStream(isLiveStream);

        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Used by the error retry and the quality picker to reload at a given position, re-picking the
     * URL from the current videoQuality.
     */
    private void prepareVideo(long position) {
        final String url = prepareVideoUrl();
        if (url != null) {
            prepareVideo(url, position);
        }
    }

    /**
     * Prepares playback, then builds the Cast MediaInfo for the same URL from the Intent extras
     * and stores it in mediaInfo.
     */
    private void prepareVideo(@NonNull String url, long position) {
        preparePlayer(url, position);

        String applicationName = startIntent.getStringExtra(PARAM_APP_NAME);
        String name = startIntent.getStringExtra(PARAM_VIDEO_NAME);
        String thumbUri = startIntent.getStringExtra(PARAM_VIDEO_THUMB);

        // Falls back to the text extra when no name was given, so the Cast subtitle is rarely
        // empty.
        if (TextUtils.isEmpty(name)) {
            name = startIntent.getStringExtra(PARAM_VIDEO_TEXT);
        }

        // preparing cast
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (applicationName != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, applicationName);
        }

        if (name != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, name);
        }
        if (thumbUri != null) {
            metadata.addImage(new WebImage(Uri.parse(thumbUri)));
        }

        // The content type is fixed and the stream type is always buffered, including for live
        // streams.
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(url);
        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        mediaInfoBuilder.setContentType("video/x-unknown");

        mediaInfoBuilder.setMetadata(metadata);

        mediaInfo = mediaInfoBuilder.build();
    }

    protected MediaInfo mediaInfo;
    protected CastPlayer castPlayer;

    /**
     * Moves forward every app task whose base activity class equals the PARAM_MAIN_ACTIVITY extra;
     * if the extra is missing no class name matches, so nothing moves.
     */
    private void bringApplicationToFront() {
        String clsName = getIntent().getStringExtra(PARAM_MAIN_ACTIVITY);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks != null) {
                for (ActivityManager.AppTask appTask : appTasks) {
                    ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                    if (taskInfo != null) {
                        ComponentName componentName = taskInfo.baseActivity;
                        if (componentName != null && TextUtils.equals(componentName.getClassName(), clsName)) {
                            appTask.moveToFront();
                        }
                    }
                }
            }
        }
    }

    /**
     * Caps quality at the shorter screen side; for example a 1080 x 2400 screen gives 1080.
     */
    private int getMaximumQuality() {
        return Math.min(Tools.getScreenWidth(this), Tools.getScreenHeight(this));
    }

    /**
     * @return false if required parameters are missing
     */
    private boolean handleIntent(@NonNull Intent intent) {
        // Stores the Intent and defaults the result to cancelled; only reaching STATE_ENDED after
        // a start sets RESULT_OK.
        startIntent = intent;
        setResult(Activity.RESULT_CANCELED);
        videoFiles = intent.getParcelableArrayListExtra(PARAM_VIDEO_FILES);
        isLiveStream = intent.getBooleanExtra(PARAM_LIVE_STREAM, false);

        // A missing or empty list finishes the activity here, and callers finish again when false
        // is returned.
        if (videoFiles == null || videoFiles.isEmpty()) {
            finish();
            return false;
        } else {
            // Sorting ascending by quality makes the list indices match the order of rows in
            // settingsPressed, where each row's tag is its index.
            Collections.sort(videoFiles, (o1, o2) -> o1.getQuality() - o2.getQuality());
            return true;
        }
    }

    /**
     * Looks the views up again on every call, but creates the player only when none exists. That
     * lets onNewIntent call it, and a player released by closePressed is rebuilt.
     */
    private void initViews() {
        errorIcon = findViewById(R.id.b);
        thumbImage = findViewById(R.id.k);
        videoView = findViewById(R.id.l);

        if (exoPlayer == null) {
            String applicationName = getIntent().getStringExtra(PARAM_APP_NAME);
            // Produces DataSource instances through which media data is loaded.
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this,
                                    applicationName));

            // Every media item this factory builds gets its ads from the one adsLoader, and ad
            // overlays are drawn in videoView.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                    .setAdsLoaderProvider(configuration -> adsLoader)
                    .setAdViewProvider(videoView);

            // Create a SimpleExoPlayer.
            exoPlayer =
                    new SimpleExoPlayer.Builder(this)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .build();

            // Attach player
            exoPlayer.addListener(this);

            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build();

            // Passing true lets ExoPlayer manage audio focus, pausing for other apps' audio.
            exoPlayer.setAudioAttributes(audioAttributes, true);
        }

        // The controller stays off until onPlaybackStateChanged sees STATE_READY, so no controls
        // appear over the loading state.
        videoView.setUseController(false);
        // keep the controller permanently visible
        if (Tools.isTablet(this)) {
            videoView.setControllerHideOnTouch(false);
            videoView.setControllerShowTimeoutMs(-1);
        }

        // attach player to view
        videoView.setPlayer(exoPlayer);
        // The ads loader must know the player before any item with an ad tag is prepared.
        adsLoader.setPlayer(exoPlayer);

        if (videoView.getVideoSurfaceView() != null) {
            // apply a minimal scale to the video surface view
            videoView.getVideoSurfaceView().setScaleX(1.00001f);
        }
    }

    @Nullable
    private String prepareVideoUrl() {
        String url;
        // check if user set video quality
        int preferedQuality = videoQuality;

        // Only the automatic setting consults the connection. Because getVideoUrl writes the
        // picked quality back, later reloads reuse that quality rather than measuring again.
        if (preferedQuality == 0) {
            final int networkType = Tools.getConnectionQuality(this);
            // The connection code from Tools.getConnectionQuality is mapped to a quality target;
            // any code not listed gets 540.
            switch (networkType) {
                case 2:
                    preferedQuality = 360;
                    break;
                case 3:
                    preferedQuality = 540;
                    break;
                case 4:
                    preferedQuality = 720;
                    break;
                case 127:
                case 128:
                    preferedQuality = 1080;
                    break;
                default:
                    preferedQuality = 540;
                    break;
            }
        }

        // prevent use higher quality than device supports
        preferedQuality = Math.min(preferedQuality, getMaximumQuality());

        url = getVideoUrl(preferedQuality);

        if (url == null) {
            setErrorMessage(getString(R.string.c));
        }
        return url;
    }

    /**
     * Returns 0, the automatic setting; subclasses can override it to supply a stored preference.
     */
    protected int getPrefferedVideoQuality() {
        return 0;
    }

    /**
     * Picks the highest quality that does not exceed the target. With files 360, 720 and 1080 and
     * a target of 540, it returns the 360 file.
     */
    protected String getVideoUrl(int prefferedQuality) {
        String url = null;

        // find best quality file we can use
        int videoQuality = 0;
        for (VideoFile videoFile : videoFiles) {
            if (videoFile.getQuality() > videoQuality && videoFile.getQuality() <= prefferedQuality) {
                videoQuality = videoFile.getQuality();
                url = videoFile.getUrl();
            }
        }
        // Example: with files 720 and 1080 and a target of 540, nothing qualifies, so the lowest
        // file, 720, is used even though it is above the target.
        if (url == null) {
            // in case we couldn't find video with requested requirements load lowest available
            videoQuality = Integer.MAX_VALUE;
            for (VideoFile videoFile : videoFiles) {
                if (videoFile.getQuality() < videoQuality) {
                    videoQuality = videoFile.getQuality();
                    url = videoFile.getUrl();
                }
            }
        }
        // Records the quality really chosen, so the settings sheet highlights it and the next
        // prepareVideoUrl call skips automatic selection.
        this.videoQuality = videoQuality;
        return url;
    }

    /**
     * Restores the position and started flag before preparing. If offline, it shows the error
     * dialog instead of loading, and the dialog's OK closes the player.
     */
    protected void initPlayer(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The stored value is milliseconds from getCurrentPosition.
            long positionMillis = savedInstanceState.getLong(KEY_TIME);
            videoStarted = savedInstanceState.getBoolean(KEY_STARTED);
            videoPosition = positionMillis;
        }

        if (!Tools.isOnline(this)) {
            setErrorMessage(getString(R.string.d, getString(R.string.b)));
        } else {
            prepareVideo();
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Mirrors onCreate: full screen only outside split screen.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (!isInMultiWindowMode) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // do not enable fullscreen mode in split-screen mode
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because preparePlayer, releasePlayer and removeFromRecents
        // read extras through getIntent.
        setIntent(intent);
        initViews();

        if (!handleIntent(intent)) {
            // destroy when required parameters not present
            finish();
            return;
        }

        if (!Tools.isOnline(this)) {
            // check for errors
            setErrorMessage(getString(R.string.d, getString(R.string.b)));
        } else {
            prepareVideo();
        }
    }

    @Override
    protected void onPause() {
        // activityPaused is only set here and in onResume.
        activityPaused = true;
        if (exoPlayer != null) {
            // Outside PiP the player is paused, also while it still buffers, and its position kept;
            // PiP playback keeps running while the activity is paused.
            if (!isInPictureInPictureMode()) {
                videoPosition = exoPlayer.getCurrentPosition();
                exoPlayer.setPlayWhenReady(false);
            }
        }
        // The screen may sleep again while paused; onResume restores the flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Only after playback has started are PiP changes recorded; pipModeUsed is never reset, while
     * pipModeEntered is cleared by the next onResume.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        if (videoStarted) {
            if (isInPictureInPictureMode) {
                pipModeEntered = true;
                pipModeUsed = true;
                videoView.setUseController(false);
            } else {
                videoView.setUseController(true);
            }
        }

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    /**
     * Empty hook called right after PiP is requested, which subclasses can override.
     */
    protected void onPictureInPictureModeEntered() {

    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // The first ready state shows the controller and marks the video as started. Later ready
        // states, such as after buffering, show it again.
        if (state == Player.STATE_READY) {
            videoView.setUseController(true);
            videoView.showController();
            videoStarted = true;
        } else if (state == Player.STATE_ENDED && videoStarted) {
            setResult(Activity.RESULT_OK);
            closePressed();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // An error before the first ready state triggers one fresh prepare; a second one is shown
        // like any other error.
        if (!videoStarted && !errorRetried) {
            errorRetried = true;
            // Retries from the last recorded position, which is 0 unless restored or paused
            // earlier.
            prepareVideo(videoPosition);
        } else {
            boolean pictureInPictureMode = isInPictureInPictureMode();
            String errorMessage = error.getMessage();
            // When offline, the network message from resources replaces ExoPlayer's own text.
            if (!Tools.isOnline(this)) {
                errorMessage = getString(R.string.b);
            }
            String message = getString(R.string.d, errorMessage);

            // In PiP the dialog would be too small, so the message waits in the errorMessage field
            // while the error icon animates. onResume then shows the dialog.
            if (!pictureInPictureMode) {
                setErrorMessage(message);
            } else {
                this.errorMessage = message;
                errorIcon.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.a);
                errorIcon.startAnimation(anim);
            }
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // Hides the thumbnail once the first frame is drawn.
        thumbImage.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        activityPaused = false;
        // Shows a message stored during PiP and clears the indicator, so it appears only once.
        if (errorMessage != null) {
            setErrorMessage(errorMessage);
            errorMessage = null;
            errorIcon.clearAnimation();
            errorIcon.setVisibility(View.GONE);
        }

        if (exoPlayer != null) {
            // When coming back from PiP the player kept running, so neither play state nor
            // position is touched.
            if (!pipModeEntered) {
                exoPlayer.setPlayWhenReady(true);
                if (videoPosition > 0) {
                    // Seeks only when the gap exceeds half a second. For example, a restored 30000
                    // ms against a fresh player at 0 seeks, while a pause at 12000 resumed at
                    // 12010 does not.
                    if (Math.abs(exoPlayer.getCurrentPosition() - videoPosition) > 500) {
                        exoPlayer.seekTo(videoPosition);
                    }
                }
            }
            pipModeEntered = false;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Low-profile mode dims the system bars while the video shows.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the position last written by onPause or initPlayer, not a fresh reading from the
        // player.
        outState.putLong(KEY_TIME, videoPosition);
        outState.putBoolean(KEY_STARTED, videoStarted);
        outState.putInt(KEY_VIDEO_QUALITY, videoQuality);
    }

    @Override
    protected void onStop() {
        if (pipModeEntered) {
            if (exoPlayer != null && videoStarted) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
            }
            finishAndRemoveTask();
        }
        super.onStop();
    }

    protected void onVideoPlaybackStarted() {

    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        // Zero-width reports are ignored, so the last real size stays available for the PiP check.
        if (videoSize.width > 0) {
            this.videoSize = videoSize;
        }
    }

    /**
     * Enters PiP only once the video size is known; the default parameters let the system pick the
     * aspect ratio.
     */
    public void pictureInPicturePressed(View v) {
        if (!isInPictureInPictureMode() && videoSize.width > 0 && videoSize.height > 0) {
            videoView.setUseController(false);
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            onPictureInPictureModeEntered();
        }
    }

    /**
     * Starts the player only when initViews has created it; subclasses can override this to start
     * after the shared-element transition.
     */
    protected void prepareInitialTransition(@Nullable Bundle savedInstanceState) {
        if (exoPlayer != null) {
            initPlayer(savedInstanceState);
        }
    }

    /**
     * Show or hide player controls depending on live stream.
     */
    private void styleAsLiveStream(boolean liveStream) {
        // The four looked-up children of the player view are hidden for live streams and a fifth
        // is shown; the reverse holds otherwise.
        if (liveStream) {
            videoView.findViewById(R.id.g).setVisibility(View.GONE);
            videoView.findViewById(R.id.f).setVisibility(View.GONE);
            videoView.findViewById(R.id.i).setVisibility(View.GONE);
            videoView.findViewById(R.id.c).setVisibility(View.GONE);

            videoView.findViewById(R.id.d).setVisibility(View.VISIBLE);
        } else {
            videoView.findViewById(R.id.g).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.f).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.i).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.c).setVisibility(View.VISIBLE);

            videoView.findViewById(R.id.d).setVisibility(View.GONE);
        }

    }

    /**
     * Posts to the UI thread so it can be called from any thread. The dialog can only be closed by
     * OK, which closes the player as well.
     */
    protected void setErrorMessage(String message) {
        // The dialog is shown only while the activity is alive.
        if (Tools.isActivityAlive(VideoPlayerActivity.this)) {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(R.string.a);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Clicked OK - dismiss the dialog and close the player
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        // ignored
                    }
                    closePressed();
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The button colour can be changed only after show(), because that is when the
                // dialog creates its buttons.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(VideoPlayerActivity.this, R.color.a));
            });
        }
    }

    protected void closePressed() {
        // Portrait is detected as width less than height; only then is the exit transition used
        // and the task hidden from history.
        boolean removeFromHistory = Tools.getScreenWidth(this) < Tools.getScreenHeight(this);
        if (removeFromHistory &&
                videoView != null &&
                videoView.getVideoSurfaceView() instanceof TextureView) {

            // The frame is copied from the TextureView before releasePlayer clears the surface, so
            // the thumbnail shows the last visible frame. Within the first 100 ms the existing
            // thumbnail is kept.
            if (exoPlayer != null && exoPlayer.getCurrentPosition() > 100) {
                // show the current frame as thumbnail
                Bitmap bitmap = ((TextureView) videoView.getVideoSurfaceView()).getBitmap();
                thumbImage.setImageBitmap(bitmap);
            }

            thumbImage.setVisibility(View.VISIBLE);
        }

        // Releasing before finishing stops audio at once, even while an exit transition is still
        // running.
        releasePlayer();

        if (removeFromHistory) {
            supportFinishAfterTransition();
        } else {
            finish();
        }

        removeFromRecents();

        // After PiP the player ran in its own task, so the main activity's task is brought
        // forward; this does not happen while still in PiP.
        if (!isInPictureInPictureMode() && pipModeUsed) {
            // bring main application activity to front
            bringApplicationToFront();
        }
    }

    /**
     * Marks app tasks whose base Intent targets the PARAM_VIDEO_ACTIVITY class, defaulting to this
     * class, so they do not remain in the recents list.
     */
    private void removeFromRecents() {
        String clsName = getIntent().getStringExtra(PARAM_VIDEO_ACTIVITY);
        if (clsName == null) {
            clsName = VideoPlayerActivity.class.getName();
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks != null) {
                for (ActivityManager.AppTask appTask : appTasks) {
                    ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                    if (taskInfo != null) {
                        ComponentName componentName = taskInfo.baseIntent.getComponent();
                        if (componentName != null && TextUtils.equals(componentName.getClassName(), clsName)) {
                            appTask.setExcludeFromRecents(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a bottom sheet with one row per file no larger than the screen cap. Picking a
     * different quality reloads at the current position.
     */
    public void settingsPressed(View view) {
        if (videoFiles.size() <= 1) {
            // do not show any settings dialog if we have only 1 video quality to choose from
            return;
        }
        CoordinatorLayout root = findViewById(R.id.a);
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.a);
        LinearLayout qualityList = (LinearLayout) getLayoutInflater().inflate(R.layout.b, root, false);
        dialog.setContentView(qualityList);
        View.OnClickListener videoQualityClickListener = v -> {
            // The tag is the index into the sorted videoFiles, set in the loop below.
            int i = (int) v.getTag();
            VideoFile file = videoFiles.get(i);
            int selectedQuality = file.getQuality();
            // Example: at 540, tapping 720 sets videoQuality to 720. prepareVideo then asks
            // getVideoUrl for the best file no higher than 720, finds the 720 file and resumes at
            // the current position.
            if (selectedQuality != videoQuality) {
                // load new video with user defined quality
                videoQuality = selectedQuality;
                // reload same video with new quality
                if (exoPlayer != null) {
                    long currentPosition = exoPlayer.getCurrentPosition();
                    prepareVideo(currentPosition);
                }
            }
            dialog.dismiss();
        };
        int selectedTextColor = ContextCompat.getColor(this, R.color.a);
        int maxQuality = getMaximumQuality();
        for (int i = 0; i < videoFiles.size(); i++) {
            VideoFile videoFile = videoFiles.get(i);
            // Files above getMaximumQuality are left out, matching the cap in prepareVideoUrl.
            if (videoFile.getQuality() <= maxQuality) {
                TextView qualityView = (TextView) getLayoutInflater().inflate(R.layout.c, qualityList, false);
                qualityView.setText(videoFile.getQuality() + "p");
                qualityView.setTag(i);
                qualityView.setOnClickListener(videoQualityClickListener);
                qualityList.addView(qualityView);

                // The current quality is highlighted in the accent colour and in bold.
                if (videoQuality == videoFile.getQuality()) {
                    qualityView.setTextColor(selectedTextColor);
                    qualityView.setTypeface(qualityView.getTypeface(), Typeface.BOLD);
                }
            }
        }
        dialog.show();
    }

    /**
     * Frees the ads loader, ExoPlayer and any Cast player, and nulls both player fields. It can be
     * called more than once, as closePressed and then onDestroy do, because each step checks for
     * null first.
     */
    private void releasePlayer() {
        if (adsLoader != null) {
            adsLoader.release();
        }
        if (exoPlayer != null) {
            // With a transition name set, the video view is hidden so the thumbnail, not an empty
            // surface, takes part in the exit transition.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PARAM_TRANSITION_NAME))) {
                videoView.setVisibility(View.INVISIBLE);
            }
            // The view is detached before release so it stops drawing from a released player.
            videoView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }

        if (castPlayer != null) {
            castPlayer.setSessionAvailabilityListener(null);
            castPlayer.removeListener(this);
            castPlayer.release();
            castPlayer = null;
        }
    }
}
