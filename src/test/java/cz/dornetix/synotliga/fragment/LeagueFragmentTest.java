/*
 * Opens the league screen from the first of the home page's expand buttons. The first test checks
 * that the league list shows the table, then round 1 and round 2 with their results, and that the
 * video page loads eight rows. The second test serves an empty video list. It then destroys the
 * league activity while a reload of that list is still in flight, and checks that the late answer
 * leaves the error message showing.
 */
package cz.dornetix.synotliga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.LeagueActivity;
import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeagueFragmentTest {

    @Test
    public void aLeagueButtonOpensTheLeagueWithItsRounds() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        // The buttons container sits in one of the list's rows, so the page must load before it
        // can be found.
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        ViewGroup buttons = home.findViewById(R.id.expand_buttons_container);
        buttons.getChildAt(0).performClick();
        // The tap only records the intent, so the league screen is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LeagueActivity.class.getName(), intent.getComponent().getClassName());

        LeagueActivity league = Robolectric.buildActivity(LeagueActivity.class, intent).setup().get();
        RecyclerView list = Screens.list(league, LeagueFragment.class);
        Wait.until(() -> list.getAdapter().getItemCount() > 10);
        String shown = Wait.listText(list);
        // (?s) lets .* span lines, so the pattern checks only the order: the table's first row,
        // then round 1 with its result, then round 2 with its result.
        assertTrue(shown, shown.matches("(?s).*1\\.\nBPO\n.*1\\. kolo\n.*Horní Lhota\n2:1\nDolní Mlýn\n.*2\\. kolo\n.*Dolní Mlýn\n1:0\nZelená Hora\n.*"));

        RecyclerView videos = Screens.list(league, VideoListFragment.class);
        // The wait is for exactly eight rows, so an extra or repeated row keeps it waiting until
        // it times out.
        Wait.until(() -> videos.getAdapter().getItemCount() == 8);
        assertTrue(Wait.listText(videos).contains("Všechny góly 1. kola\n"));
    }

    @Test
    public void anEmptyVideoPageArrivingAfterTheLeagueClosedIsNoCrash() {
        // With no videos, the video page shows its error message, which the wait below expects.
        TestApp.server.put("/export/league/video", "{\"videos\":[]}");
        try {
            SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
            MainActivity main = Screens.start(0);
            RecyclerView home = Screens.list(main, HomePageFragment.class);
            Wait.until(() -> home.getAdapter().getItemCount() > 5);
            ((ViewGroup) home.findViewById(R.id.expand_buttons_container)).getChildAt(0).performClick();
            // The ActivityController is kept so that the test can drive the activity's lifecycle
            // to destroy later on.
            ActivityController<LeagueActivity> league = Robolectric.buildActivity(LeagueActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            VideoListFragment videos = Screens.fragment(league.get(), VideoListFragment.class);
            View message = videos.getView().findViewById(R.id.error_message);
            Wait.until(() -> message.getVisibility() == View.VISIBLE);

            // A refresh of the empty page, and the user leaves before it answers
            videos.loadData();
            // The activity is destroyed right after the reload is sent and before the looper runs,
            // so the answer arrives after the screen is gone. The next wait lets that answer be
            // handled.
            league.pause().stop().destroy();
            Wait.until(() -> message.getVisibility() == View.VISIBLE);
        } finally {
            TestApp.server.put("/export/league/video", null);
        }
    }
}
