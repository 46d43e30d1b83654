/*
 * Covers the match detail screen, its live updates and the views it reuses. openFromHome reaches
 * MatchActivity through a tap on home and a parcel round trip of the intent; open builds the
 * intent for match 1004 straight from DataManager. page switches the ViewPager and returns the
 * fragment's list, rowWith finds a row by its text, and onTheLeft tells which half of the window a
 * view is centered in. Server responses and socket pushes changed by a test are set back in
 * finally. The socket test and the view test work on SocketManager and on single holders and
 * views.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.synotliga.fragment.FeedFragment;
import cz.dornetix.synotliga.fragment.FormationFragment;
import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.fragment.MatchFragment;
import cz.dornetix.synotliga.fragment.MatchStatsFragment;
import cz.dornetix.synotliga.holder.BrandBannerViewHolder;
import cz.dornetix.synotliga.holder.SubstitutionViewHolder;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Player;
import cz.dornetix.synotliga.socket.SocketManager;
import cz.dornetix.synotliga.tools.DataManager;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.synotliga.ui.PlayerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {

    /**
     * Starts the app and taps the live match 1004 (Dolní Mlýn - Zelená Hora) on home.
     */
    private static MatchActivity openFromHome() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        // Waits until the live match row with its 1:0 score appears in the home list text.
        Wait.until(() -> Wait.listText(home).contains("Dolní Mlýn\n1:0\n"));
        for (int i = 0; ; i++) {
            home.scrollToPosition(i);
            Wait.until(() -> true);
            RecyclerView.ViewHolder row = home.findViewHolderForAdapterPosition(i);
            // Rows not laid out give a null holder and are skipped; the loop runs until the match
            // row is found.
            if (row != null && Wait.text(row.itemView).startsWith("Dolní Mlýn\n1:0\n")) {
                row.itemView.findViewById(R.id.main).performClick();
                break;
            }
        }
        // The system hands the new activity a parceled copy of the intent, not the row's objects
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(MatchActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /**
     * Opens match 1004 with the extras a match row sends, without going through home.
     */
    private static MatchActivity open() {
        DataManager data = App.getDataManager();
        // Teams are loaded first so findTeam can resolve the match's home and away ids.
        data.loadTeams();
        Match match = null;
        for (Object m : data.loadMatches(true)) {
            // If no match has id 1004, match stays null and match.getHomeId() below throws.
            if (((Match) m).getId() == 1004) {
                match = (Match) m;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchActivity.class)
                .putExtra("match", match)
                .putExtra("home", data.findTeam(match.getHomeId()))
                .putExtra("away", data.findTeam(match.getAwayId()));
        return Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
    }

    private static RecyclerView page(MatchActivity activity, int page, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(page);
        RecyclerView list = Screens.list(activity, type);
        // Waits until the newly selected page's list has rows.
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Wait.until(() -> true);
            // Each position is scrolled to first, because findViewHolderForAdapterPosition finds
            // only laid-out rows; if no row contains the text, the AssertionError carries it.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (Wait.text(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError(text);
    }

    private static boolean onTheLeft(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Compares the view's center with half the root width. For example, with a root 1080 wide
        // and a view at x 100 and 200 wide, 100 + 100 = 200 < 540, so it is on the left.
        return location[0] + view.getWidth() / 2 < view.getRootView().getWidth() / 2;
    }

    @Test
    public void theMatchScreenShowsTheLiveMatchAndASocketPushUpdatesIt() {
        MatchActivity activity = openFromHome();
        TextView status = activity.findViewById(R.id.statusView);
        Wait.until(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("1:0\n58'\nDolní Mlýn\nZelená Hora\n", Wait.text(activity.findViewById(R.id.infoLayout)));

        RecyclerView overview = Screens.list(activity, MatchFragment.class);
        Wait.until(() -> Wait.listText(overview).contains("Dolní Mlýn vede nad Zelenou Horou"));
        // The first overview row is the brand banner, ahead of the match rows.
        assertTrue(overview.findViewHolderForAdapterPosition(0) instanceof BrandBannerViewHolder);
        String shown = Wait.listText(overview);
        assertTrue(shown, shown.startsWith("Právě se hraje\n"));
        assertTrue(shown, shown.contains("23'\nRoman Šimek\nMartin Kovář\nDolní Mlýn\n2.05\n3.30\nZelená Hora\n3.60\n"));
        // The home team's scorer is drawn on the left half.
        assertTrue(onTheLeft(rowWith(overview, "Roman Šimek").findViewById(R.id.item_scorer)));

        RecyclerView lineUp = page(activity, 1, FormationFragment.class);
        shown = Wait.listText(lineUp);
        assertTrue(shown, shown.contains("4-4-2\n"));
        assertTrue(shown, shown.contains("Šimek\nStřídání\n\n55'\nVojtěch\nZajíc\nPatrik\nHanák\nNáhradníci\n\n14\nPatrik Hanák\n23\nKarel Bureš\n"));
        // team_select_2 switches the formation list to the other team, whose line-up is 4-3-3.
        lineUp.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.team_select_2).performClick();
        shown = Wait.listText(lineUp);
        assertTrue(shown, shown.contains("4-3-3\n"));
        assertTrue(shown, shown.endsWith("\nMach\nNáhradníci\n\n17\nZdeněk Bartoš\n30\nLibor Fiala\n"));

        RecyclerView stats = page(activity, 3, MatchStatsFragment.class);
        assertTrue(Wait.listText(stats).startsWith("55 %\nDržení míče\n45 %\n9\nStřely\n6\n"));

        RecyclerView feed = page(activity, 2, FeedFragment.class);
        assertTrue(Wait.listText(feed).startsWith("58'\nŠance hostů"));

        // Pushes are sent only after the app's socket has subscribed to match 1004, so the update
        // is not missed.
        Wait.until(() -> TestApp.server.getSubscriberCount(1004) > 0);
        TestApp.server.pushMatch(1004, "{\"match\":{\"score1\":2,\"score2\":0,\"xml_status\":\"Live\"},"
                + "\"events\":[{\"id\":9010,\"time\":\"61'\",\"text\":\"Gól! Druhá branka domácích\",\"typ\":\"goal\",\"article\":5001}]}");
        try {
            TextView score = activity.findViewById(R.id.scoreView);
            Wait.until(() -> score.getText().toString().equals("2:0"));
            assertEquals("61'", status.getText().toString());
            // The odds row is still shown after the score changes.
            assertTrue(Wait.listText(overview).contains("Dolní Mlýn\n2.05\n3.30\nZelená Hora\n3.60\n"));
            assertTrue(Wait.listText(feed).startsWith("61'\nGól! Druhá branka domácích\n58'\n"));

            // The new goal event carries article 5001; tapping it starts VideoPlayerActivity with
            // that id under viid.
            feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_click_view).performClick();
            Intent video = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
            assertEquals(5001, video.getIntExtra("viid", 0));

            // Going back sets a result whose match already carries the pushed 2:0 score.
            activity.onBackPressed();
            Match returned = shadowOf(activity).getResultIntent().getParcelableExtra("match");
            assertEquals("2:0", returned.getScoreText());
        } finally {
            // Pushes the original 1:0 score back, so later tests see the match as before.
            TestApp.server.pushMatch(1004, "{\"match\":{\"score1\":1,\"score2\":0,\"xml_status\":\"Live\"}}");
        }
    }

    private static boolean pinned(MatchActivity activity) {
        ActionMenuItemView pin = activity.findViewById(R.id.action_pin_match);
        // The pin counts as on when the menu icon was created from the filled star drawable.
        return shadowOf(pin.getItemData().getIcon()).getCreatedFromResId() == R.drawable.ic_star_white_24dp;
    }

    @Test
    public void thePinSubscribesTheMatchTopicAndFlipsBackWhenTheCallFails() {
        MatchActivity activity = openFromHome();
        Context context = RuntimeEnvironment.getApplication();
        String device = cz.dornetix.tools.Tools.getDeviceId(context);

        View hint = activity.findViewById(R.id.overlay);
        Wait.until(() -> hint.getVisibility() == View.VISIBLE);
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        // A second activity from the same intent keeps the overlay hidden, so dismissing it is
        // remembered.
        MatchActivity again = Robolectric.buildActivity(MatchActivity.class, activity.getIntent()).setup().get();
        Wait.until(() -> again.findViewById(R.id.action_pin_match) != null);
        assertEquals(View.GONE, again.findViewById(R.id.overlay).getVisibility());

        assertFalse(pinned(activity));
        activity.findViewById(R.id.action_pin_match).performClick();
        // Pinning subscribes the device to the topic match_1004 on the server.
        Wait.until(() -> TestApp.server.getTopics(device).contains("match_1004"));
        Wait.until(() -> pinned(activity));

        String unsubscribe = "/app_export/mobile_app_topics/" + device + "/sport_liga/unsubscribe";
        // With unsubscribe failing with 500, the second tap must leave both the icon and the
        // server topic pinned.
        TestApp.server.fail(unsubscribe, 500);
        try {
            activity.findViewById(R.id.action_pin_match).performClick();
            Wait.until(() -> pinned(activity));
            assertTrue(TestApp.server.getTopics(device).contains("match_1004"));
        } finally {
            TestApp.server.put(unsubscribe, null);
        }
    }

    @Test
    public void theAwayLogoMirrorsTheHomeLogo() {
        MatchActivity activity = open();
        View home = activity.findViewById(R.id.homeLogo);
        View away = activity.findViewById(R.id.awayLogo);
        Wait.until(() -> home.getX() > 0);
        // The away logo's x equals the layout width minus the home logo's right edge, within 1
        // pixel. For example, width 1080, home at x 40 and 200 wide gives 1080 - 40 - 200 = 840.
        assertEquals(activity.findViewById(R.id.infoLayout).getWidth() - home.getX() - home.getWidth(), away.getX(), 1);
    }

    @Test
    public void formationRowsComeFromPositionIds() {
        MatchActivity activity = open();
        RecyclerView lineUp = page(activity, 1, FormationFragment.class);
        View pitch = lineUp.findViewHolderForAdapterPosition(0).itemView;
        int[] rows = {R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5};
        StringBuilder counts = new StringBuilder();
        for (int row : rows) {
            counts.append(((ViewGroup) pitch.findViewById(row)).getChildCount());
        }
        // 4-4-2 with the goalkeeper (id 1) in row 0; the bench (ids 51, 52) is not on the pitch
        assertEquals("14420", counts.toString());
        assertEquals("1\n\n\nBerka\n", Wait.text(pitch.findViewById(R.id.line1)));
        assertTrue(Wait.text(pitch.findViewById(R.id.line4)).endsWith("\nŠimek\n"));
        // Bureš, a substitute, appears nowhere on the pitch.
        assertFalse(Wait.text(pitch).contains("Bureš"));
    }

    @Test
    public void scorersAreDrawnOnTheirTeamsSide() throws Exception {
        // Reads the match stub relative to the working directory and adds a scorer for team 103
        // before serving it in place of the match endpoint.
        JSONObject detail = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/match/1004.json")), "UTF-8"));
        detail.getJSONObject("xml_data").getJSONArray("scorers")
                .put(new JSONObject("{\"playerid\":3010,\"playerid_assist1\":0,\"time\":\"40'\",\"team\":\"103\"}"));
        TestApp.server.put("/export/league/match", detail.toString());
        try {
            MatchActivity activity = open();
            RecyclerView overview = Screens.list(activity, MatchFragment.class);
            Wait.until(() -> Wait.listText(overview).contains("Viktor Kopecký"));
            assertTrue(onTheLeft(rowWith(overview, "Roman Šimek").findViewById(R.id.item_scorer)));
            // The added scorer of team 103 is drawn right of center, on the other side from the
            // home scorer.
            assertFalse(onTheLeft(rowWith(overview, "Viktor Kopecký").findViewById(R.id.item_scorer)));
        } finally {
            TestApp.server.put("/export/league/match", null);
        }
    }

    @Test
    public void aBrandBannerWithoutAWidthIsShown() {
        String brand = "/static/data/sport/app-branding/liga_zive/brand.json";
        // The banner data gives a height but no width.
        TestApp.server.put(brand, "{\"and\":{\"mob\":{\"lead\":{\"type\":0,\"h\":100,"
                + "\"url\":\"https://img.media.example/static/branding/lead_600x100.png\"}}}}");
        try {
            // The brand data is loaded before the match screen opens, so the overview can use it.
            App.getBrandManager().load(RuntimeEnvironment.getApplication());
            RecyclerView overview = Screens.list(open(), MatchFragment.class);
            Wait.until(() -> overview.findViewHolderForAdapterPosition(0) instanceof BrandBannerViewHolder);
        } finally {
            TestApp.server.put(brand, null);
        }
    }

    private static Match match(int id) throws Exception {
        // The smallest JSON Match.parse is given here; only the id differs between calls.
        return Match.parse(new JSONObject("{\"id\":" + id + ",\"date\":0,\"phase_id\":0,\"home_id\":0,"
                + "\"away_id\":0,\"home_score\":0,\"away_score\":0}"));
    }

    @Test
    public void liveScoreSocketsThatAreReplacedOrDroppedStayClosed() throws Exception {
        SocketManager sockets = App.getSocketManager();
        SocketManager.MatchSocketListener listener = (match, data) -> { };
        sockets.openMatch(match(4201), listener);
        Wait.until(() -> TestApp.server.getSubscriberCount(4201) == 1);
        // Opening a second match closes the first socket, so 4201 drops to zero subscribers.
        sockets.openMatch(match(4202), listener);
        Wait.until(() -> TestApp.server.getSubscriberCount(4202) == 1);
        Wait.until(() -> TestApp.server.getSubscriberCount(4201) == 0);
        sockets.closeMatch(match(4202));

        // A failed connection waits 10 seconds before it reconnects; unsubscribing meanwhile ends it.
        int attempts = TestApp.server.getRequests("/socket.io/").size();
        TestApp.server.fail("/socket.io/", 503);
        try {
            sockets.subscribe(match(4203), listener);
            // Waits for at least one failed attempt, so a reconnect is pending when unsubscribe
            // runs.
            Wait.until(() -> TestApp.server.getRequests("/socket.io/").size() > attempts);
            sockets.unsubscribe(match(4203));
        } finally {
            TestApp.server.put("/socket.io/", null);
        }
        // 12 seconds is longer than the 10-second reconnect delay, so any reconnect still
        // scheduled would have subscribed by now.
        Thread.sleep(12000);
        assertEquals(0, TestApp.server.getSubscriberCount(4203));
    }

    @Test
    public void reboundLineUpViewsDropThePreviousPlayersValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SubstitutionViewHolder row = SubstitutionViewHolder.create(LayoutInflater.from(context), new FrameLayout(context));
        Player zajic = Player.parse(new JSONObject("{\"id_source\":1,\"first_name\":\"Vojtěch\",\"last_name\":\"Zajíc\"}"));
        Player hanak = Player.parse(new JSONObject("{\"id_source\":2,\"first_name\":\"Patrik\",\"last_name\":\"Hanák\"}"));
        row.bind(zajic, hanak, "55'", 0);
        // Rebinding with a null first player must clear the name shown by the previous bind.
        row.bind(null, hanak, "70'", 0);
        assertFalse(Wait.text(row.itemView).contains("Zajíc"));

        PlayerView player = (PlayerView) LayoutInflater.from(context).inflate(R.layout.view_player, new FrameLayout(context), false);
        player.bindViews();
        player.setGoalsCount(2);
        player.setAssistCount(2);
        player.setGoalsCount(1);
        player.setAssistCount(0);
        // After setting 2, the counts are lowered to 1 and 0, and both texts must then be empty
        // rather than keep the earlier 2.
        assertEquals("", ((TextView) player.findViewById(R.id.goalsText)).getText().toString());
        assertEquals("", ((TextView) player.findViewById(R.id.assistsText)).getText().toString());
    }
}
