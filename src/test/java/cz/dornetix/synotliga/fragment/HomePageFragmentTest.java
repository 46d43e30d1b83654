package cz.dornetix.synotliga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.NotificationsActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.RoundSelectActivity;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.tools.ConfigManager;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {

    /**
     * Set by home() or by the test itself. chooseTheFirstRound reads it to take the started intent
     * and to hand the result back.
     */
    private MainActivity main;

    /**
     * Starts the main screen with team 101 as favourite. It waits for more than five rows, so the
     * page's data has arrived before a test reads or taps anything.
     */
    private RecyclerView home() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        main = Screens.start(0);
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        return home;
    }

    @Test
    public void homeShowsTheRoundAndArticlesAndTakesLiveScoresFromTheSocket() {
        RecyclerView home = home();
        String shown = Wait.listText(home);
        // The expected text follows collect's order, one TextView per line: home team, score, away
        // team.
        assertTrue(shown, shown.contains("Dolní Mlýn\n1:0\nZelená Hora\n"));
        assertTrue(shown, shown.contains("Horní Lhota zdolala Dolní Mlýn\n"));
        assertTrue(shown, shown.contains("Trenér Horní Lhoty: Chceme navázat\n"));
        try {
            // Pushed until the page's socket for the live match has subscribed and passes it on.
            Wait.until(() -> {
                TestApp.server.pushMatch(1004, "{\"match\":{\"score1\":2,\"score2\":0,\"xml_status\":\"Live\"}}");
                return Wait.listText(home).contains("Dolní Mlýn\n2:0\nZelená Hora\n");
            });
        } finally {
            // Puts match 1004 back at 1:0. Later tests in the same JVM expect the stub's score,
            // and this reset runs even when the wait above times out.
            TestApp.server.pushMatch(1004, "{\"match\":{\"score1\":1,\"score2\":0,\"xml_status\":\"Live\"}}");
        }
    }

    @Test
    public void theRoundChosenInRoundSelectIsShown() {
        chooseTheFirstRound(home());
    }

    @Test
    public void aRoundChosenWhenThePageHasNoRoundIsShown() {
        // An empty object as the homepage answer gives a page without a round. So the wait below
        // looks for the round button instead of counting rows.
        TestApp.server.put("/export/league/homepage", "{}");
        try {
            SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
            main = Screens.start(0);
            RecyclerView home = Screens.list(main, HomePageFragment.class);
            Wait.until(() -> home.findViewById(R.id.button) != null);
            chooseTheFirstRound(home);
        } finally {
            TestApp.server.put("/export/league/homepage", null);
        }
    }

    /**
     * Taps the round button, and checks that it asked RoundSelectActivity for a result. It builds
     * that activity from the recorded intent, taps the first round and delivers the result to
     * main. Finally it checks that round 1 and its 2:1 result are shown.
     */
    private void chooseTheFirstRound(RecyclerView home) {
        home.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RoundSelectActivity.class.getName(), intent.getComponent().getClassName());
        RoundSelectActivity select = Robolectric.buildActivity(RoundSelectActivity.class, intent).setup().get();
        RecyclerView rounds = select.findViewById(R.id.recyclerView);
        String list = Wait.listText(rounds);
        assertTrue(list, list.startsWith("1. kolo\n"));
        rounds.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not pass results between activities by itself. receiveResult takes the
        // intent that was started for a result, so main gets the select screen's result code and
        // intent for that request.
        shadowOf(main).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        String shown = Wait.listText(home);
        assertTrue(shown, shown.contains("1. kolo\n"));
        assertTrue(shown, shown.contains("Horní Lhota\n2:1\nDolní Mlýn\n"));
    }

    @Test
    public void theBellSubscribesTheRestOfTheRoundThenUnsubscribesAll() throws Exception {
        // The bell's mode comes from the app config the app downloads at start.
        Context ctx = RuntimeEnvironment.getApplication();
        // The app downloads its config at start, so the test waits for it. The edit below keeps
        // every other key and only sets bell to 1.
        Wait.until(() -> SettingsManager.getAppConfig(ctx) != null);
        SettingsManager.setAppConfig(new JSONObject(SettingsManager.getAppConfig(ctx)).put("bell", 1).toString(), ctx);
        ConfigManager.fetchConfig(null);
        RecyclerView home = home();
        String device = cz.dornetix.tools.Tools.getDeviceId(ctx);
        // Match 1005 is marked as notified first, and the call must return 0. So the bell starts
        // from a round that is already partly subscribed.
        assertEquals(0, App.getNotificationManager().setNotified(App.getDataManager().findMatch(1005), true));

        // First the dialog, then the round's other unfinished matches are subscribed.
        home.findViewById(R.id.action).performClick();
        Wait.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the bell showing again and exactly three topics on the server for this device are
        // awaited. This keeps the check below from reading the topics while subscribe calls are
        // still running.
        Wait.until(() -> home.findViewById(R.id.action).getVisibility() == View.VISIBLE && TestApp.server.getTopics(device).size() == 3);
        assertEquals(Set.of("match_1004", "match_1005", "match_1006"), TestApp.server.getTopics(device));

        // With the whole round subscribed the bell unsubscribes all, also when memory is collected
        // while that runs.
        home.findViewById(R.id.action).performClick();
        System.gc();
        Wait.until(() -> home.findViewById(R.id.action).getVisibility() == View.VISIBLE && TestApp.server.getTopics(device).isEmpty());

        // Bell 2 opens the notification settings instead.
        SettingsManager.setAppConfig("{\"bell\":2}", ctx);
        ConfigManager.fetchConfig(null);
        // Rebinding the rows makes the bell row read the new mode before it is tapped.
        home.getAdapter().notifyDataSetChanged();
        Wait.until(() -> home.findViewById(R.id.action).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.action).performClick();
        // In mode 2 the tap starts NotificationsActivity directly, and no dialog comes first.
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRoundsMatchesAreGroupedByDayInCards() {
        // a is 10:00 local on 14 March 2025, in seconds. b = a + 14 h 30 min, which is 00:30 on 15
        // March, so the scheduled match starts a second day and shows 00:30 in place of a score.
        // Match 3, at a + 13 h 30 min, is 23:30 and stays on the first day.
        Calendar day = Calendar.getInstance();
        day.set(2025, Calendar.MARCH, 14, 10, 0, 0);
        long a = day.getTimeInMillis() / 1000;
        long b = a + 14 * 3600 + 1800;
        // A round of four matches: three finished on the first day and one scheduled on the next
        // day.
        TestApp.server.put("/export/league/homepage", "{\"round\":{\"id\":13,\"number\":3,\"name\":\"3. kolo\",\"matches\":["
                + match(1, a, 101, 102, "Fin") + "," + match(2, a + 7200, 103, 104, "Fin") + "," + match(3, a + 13 * 3600 + 1800, 105, 106, "Fin")
                + "," + match(4, b, 102, 101, "Sched") + "]}}");
        try {
            RecyclerView home = home();
            DateFormat dayName = new SimpleDateFormat("EEEE", Locale.getDefault());
            DateFormat date = new SimpleDateFormat("d. MMMM", Locale.getDefault());
            assertEquals("3. kolo\n" + dayName.format(new Date(a * 1000)) + "\n" + date.format(new Date(a * 1000))
                    + "\nHorní Lhota\n1:0\nDolní Mlýn\nZelená Hora\n1:0\nKamenný Most\nModrá Louka\n1:0\nBílý Potok\n"
                    + dayName.format(new Date(b * 1000)) + "\n" + date.format(new Date(b * 1000))
                    + "\nDolní Mlýn\n00:30\nHorní Lhota\n", Wait.listText(home));
            // A day's matches share one card: a divider under each row but the day's last.
            StringBuilder dividers = new StringBuilder();
            // Rows: 0 is the round name, 1 and 5 are day headers, 2 to 4 are the first day's
            // matches and 6 is the second day's only match. "vv--" means dividers under rows 2 and
            // 3 only.
            for (int i : new int[] {2, 3, 4, 6}) {
                home.scrollToPosition(i);
                // scrollToPosition only takes effect when the main looper runs, and Wait.until
                // runs it on each poll.
                Wait.until(() -> home.findViewHolderForAdapterPosition(i) != null);
                dividers.append(home.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.divider).getVisibility() == View.VISIBLE ? 'v' : '-');
            }
            assertEquals("vv--", dividers.toString());
        } finally {
            TestApp.server.put("/export/league/homepage", null);
        }
    }

    /**
     * Every match is in phase 13 and scored 1:0, so only the id, time, teams and status differ.
     * That is why every finished row above reads 1:0.
     */
    private static String match(int id, long date, int home, int away, String status) {
        return "{\"id\":" + id + ",\"date\":" + date + ",\"phase_id\":13,\"home_id\":" + home + ",\"away_id\":" + away
                + ",\"home_score\":1,\"away_score\":0,\"status\":\"" + status + "\"}";
    }
}
