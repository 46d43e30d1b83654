/*
 * Drives the app from the home page to a league's video list and into VideoPlayerActivity, then
 * checks which stream the player is given. A free video plays, and a premium one opens a gate
 * leading to PurchaseActivity. Quality comes from the setting, else from the network type, and is
 * capped by the screen width. It also checks the quality sheet, pausing while buffering, and the
 * error dialog after repeated failures. Each check reads the URL of the player's current media
 * item, so play waits until one has been set.
 */
package cz.dornetix.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.PlaybackException;

import cz.dornetix.synotliga.LeagueActivity;
import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.PurchaseActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.fragment.VideoListFragment;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * The two files of the video at position 0; the quality sheet must list exactly these.
     */
    private static final String LOW = "https://img.media.example/video/5001/360p.mp4";
    private static final String HIGH = "https://img.media.example/video/5001/720p.mp4";

    @Test
    public void aFreeVideoStartsThePlayerWithTheChosenQualitysUrl() {
        // 411 dp at xxhdpi (3x) gives 1233 px, the width the comment below names.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xxhdpi");
        Intent intent = tapVideo(openLeagueVideos(), 0);
        // The intent targets the app's VideoPlayerActivity subclass, the class the helpers build
        // from it.
        assertEquals(cz.dornetix.synotliga.VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // Wi-Fi on a 1233 px wide screen: the best file up to 1080 lines
        VideoPlayerActivity player = play(intent);
        assertEquals(HIGH, playedUrl(player));
        // The activity stays open for a free video.
        assertFalse(player.isFinishing());
    }

    @Test
    public void aPremiumVideoWithoutSubscriptionDoesNotStartIt() {
        LeagueActivity league = openLeagueVideos();
        // Tapping the premium video starts no activity at once.
        assertNull(tapVideo(league, 1));

        AlertDialog gate = Wait.dialog();
        assertTrue(Wait.text(gate.getWindow().getDecorView()).contains(league.getString(R.string.premium_info)));
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        // The purchase screen is started for a result.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(league).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theQualityComesFromTheSettingOrTheNetworkCappedByTheScreen() {
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xxhdpi");
        // One intent is reused; each play builds a new activity, which reads the current settings
        // and network.
        Intent intent = tapVideo(openLeagueVideos(), 0);

        // a quality chosen in the settings goes before the network
        SettingsManager.setVideoQuality(360, RuntimeEnvironment.getApplication());
        // With 360 set, the setting wins over the Wi-Fi rule and LOW is played.
        assertEquals(LOW, playedUrl(play(intent)));
        // 0 clears the setting, so the network decides in the cases below.
        SettingsManager.setVideoQuality(0, RuntimeEnvironment.getApplication());

        // mobile networks by speed: 3G asks for 540 lines, 4G for 720
        mobileNetwork(1000);
        // 1000 kbps counts as 3G, asking for 540 lines; only the 360p file fits, so LOW.
        assertEquals(LOW, playedUrl(play(intent)));
        mobileNetwork(10000);
        // 10000 kbps counts as 4G, asking for 720 lines, so HIGH.
        assertEquals(HIGH, playedUrl(play(intent)));

        // a 540 px wide screen takes no more than 540 lines
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-hdpi");
        SettingsManager.setVideoQuality(720, RuntimeEnvironment.getApplication());
        assertEquals(LOW, playedUrl(play(intent)));
    }

    @Test
    public void theQualitySheetSwitchesTheStream() {
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-xxhdpi");
        VideoPlayerActivity player = play(tapVideo(openLeagueVideos(), 0));

        // This view opens the quality sheet.
        player.findViewById(R.id.h).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ArrayList<View> rows = new ArrayList<>();
        // Collects the sheet's view showing "360p" so it can be tapped.
        sheet.getWindow().getDecorView().findViewsWithText(rows, "360p", View.FIND_VIEWS_WITH_TEXT);
        // The sheet lists one row per file, lowest quality first.
        assertEquals("360p\n720p\n", Wait.text(sheet.getWindow().getDecorView()));
        rows.get(0).performClick();
        // Choosing a row replaces the current media item, which happens after the click, so the
        // test waits for it.
        Wait.until(() -> LOW.equals(playedUrl(player)));
        // Picking a quality closes the sheet.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void leavingWhileTheVideoStillBuffersPausesIt() {
        ActivityController<? extends VideoPlayerActivity> player = buffering(tapVideo(openLeagueVideos(), 0));
        // Play is requested right away; pause must clear the request even though the video has not
        // become ready, and resume must set it again.
        assertTrue(player.get().exoPlayer.getPlayWhenReady());
        player.pause();
        assertFalse(player.get().exoPlayer.getPlayWhenReady());
        player.resume();
        assertTrue(player.get().exoPlayer.getPlayWhenReady());
    }

    @Test
    public void aSourceThatFailsAgainBeforeItIsReadyEndsInTheErrorDialog() {
        VideoPlayerActivity player = buffering(tapVideo(openLeagueVideos(), 0)).get();
        // Two errors are delivered directly with no ready state between them, as for a source that
        // fails again before it is ready.
        player.onPlayerError(new PlaybackException());
        player.onPlayerError(new PlaybackException());
        Dialog shown = ShadowDialog.getLatestDialog();
        // The error dialog is the framework's android.app.AlertDialog, not the AppCompat one
        // imported above.
        assertTrue(shown instanceof android.app.AlertDialog && shown.isShowing());
    }

    /**
     * The player started from the intent without its transition, before the first ready state
     * reaches it.
     */
    private static ActivityController<? extends VideoPlayerActivity> buffering(Intent intent) {
        intent.removeExtra(VideoPlayerActivity.PARAM_TRANSITION_NAME);
        return Robolectric.buildActivity(cz.dornetix.synotliga.VideoPlayerActivity.class, intent).create().start().resume();
    }

    private static LeagueActivity openLeagueVideos() {
        // A favourite team makes the home page show the content the steps below tap.
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        // More than 5 items means the home page data has arrived.
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        // The first button in the first item's expand bar opens the league.
        ViewGroup buttons = home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expand_buttons_container);
        buttons.getChildAt(0).performClick();
        // Robolectric does not launch the started intent, so LeagueActivity is built from it by
        // hand.
        LeagueActivity league = Robolectric.buildActivity(LeagueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewPager) league.findViewById(R.id.viewpager_main)).setCurrentItem(1);
        return league;
    }

    /**
     * Taps the video at that position of the league's video list; returns the intent it started.
     */
    private static Intent tapVideo(LeagueActivity league, int position) {
        RecyclerView videos = Screens.list(league, VideoListFragment.class);
        // Waits for enough items, then scrolls so the row gets a view holder before it is tapped.
        Wait.until(() -> videos.getAdapter().getItemCount() > position);
        videos.scrollToPosition(position);
        Wait.until(() -> videos.findViewHolderForAdapterPosition(position) != null);
        videos.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container).performClick();
        return shadowOf(league).getNextStartedActivity();
    }

    private static VideoPlayerActivity play(Intent intent) {
        // setup takes the activity through create, start and resume in one call.
        VideoPlayerActivity player = Robolectric.buildActivity(cz.dornetix.synotliga.VideoPlayerActivity.class, intent).setup().get();
        // The media item is set after setup returns, so the test waits for it.
        Wait.until(() -> player.exoPlayer.getCurrentMediaItem() != null);
        return player;
    }

    private static String playedUrl(VideoPlayerActivity player) {
        // The URL is read from the item's playbackProperties.
        return player.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /**
     * Replaces the active network's capabilities with a validated cellular internet link at the
     * given downstream bandwidth.
     */
    private static void mobileNetwork(int kbps) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
