/*
 * Checks that a favourite-team change in Settings is saved and reaches home. With team 101 saved,
 * two tiles of the team list are tapped and navigating up returns RESULT_OK with only 106 saved.
 * After that result, MainActivity is replaced and its home list shows an expected article and the
 * round heading but lacks another article.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changingTheTeamReturnsOkAndHomeShowsThatTeam() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        SettingsActivity settings = Screens.openSettings(main);
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        RecyclerView teams = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list);
        // Position 0 holds the saved team, so the first tap removes it; the tap at position 5 adds
        // another team, leaving [106] as asserted below.
        teams.findViewHolderForAdapterPosition(0).itemView.performClick();
        teams.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Navigating up is what sets the result, so it must come before reading the result code.
        settings.onSupportNavigateUp();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(List.of(106), SettingsManager.getFavoriteTeamIds(settings));

        // Replays the settings result on main, using the intent Settings was started with; the
        // wait ends once activityRef points to a new MainActivity.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        Wait.until(() -> MainActivity.activityRef.get() != main);
        RecyclerView home = Screens.list(MainActivity.activityRef.get(), HomePageFragment.class);
        Wait.until(() -> Wait.listText(home).contains("Bílý Potok prodloužil smlouvu s brankářem\n"));
        String shown = Wait.listText(home);
        assertTrue(shown, shown.contains("2. kolo\n"));
        assertFalse(shown, shown.contains("Trenér Horní Lhoty: Chceme navázat\n"));
    }
}
