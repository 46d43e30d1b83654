/*
 * Covers app start. One test makes a first run through the intro and picks a team. Another cancels
 * the intro, and a third serves a version config that stops the start at the update screen.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.AppUpdateFragment;
import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunChoosesATeamInTheIntroThenShowsHome() {
        // Position 1 in the intro's team grid stores team 102, as the assertion below confirms.
        MainActivity main = Screens.start(1);
        assertEquals(Collections.singletonList(102), SettingsManager.getFavoriteTeamIds(main));

        RecyclerView home = Screens.list(main, HomePageFragment.class);
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        String shown = Wait.listText(home);
        assertTrue(shown, shown.contains("2. kolo\n"));
        assertTrue(shown, shown.contains("Dolní Mlýn\n1:0\nZelená Hora\n"));
        assertTrue(shown, shown.contains("Bílý Potok\n"));
    }

    @Test
    public void backInTheIntroEndsTheFirstStart() {
        // Built without a launcher intent and with no team saved, the app waits on the intro it
        // started for a result; RESULT_CANCELED from the intro must finish MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aConfigAskingForAnUpdateShowsTheUpdateScreen() {
        // For this test the server returns a version config asking for an update; the finally
        // block puts null to remove this response again for later tests.
        TestApp.server.put("/static/data/sport/app-branding/_ver2.json", "{\"And\":{\"cz.dornetix.synotliga\":[{\">=1\":1,\"freq\":1}]}}");
        try {
            // A saved team means no intro, so the start goes straight to the config check.
            SettingsManager.saveFavoriteTeamIds(new ArrayList<>(Collections.singletonList(101)), RuntimeEnvironment.getApplication());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Fragment update = Screens.fragment(main, AppUpdateFragment.class);
            // The splash stays visible while the update fragment is shown, so the start never
            // reaches home.
            assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());
            assertTrue(Wait.text(update.getView()).contains(main.getString(R.string.diagnosticsUpdateTitle)));
        } finally {
            TestApp.server.put("/static/data/sport/app-branding/_ver2.json", null);
        }
    }
}
