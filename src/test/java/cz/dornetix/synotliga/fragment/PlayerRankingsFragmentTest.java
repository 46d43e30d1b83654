/*
 * Checks the player rankings tab, opened from home by selecting tab 2. The list must show every
 * scorer's place, name, team short name and goal count, in the order the stub data gives. A
 * refresh that fails with HTTP 500 must keep the shown rankings, with the empty view hidden.
 */
package cz.dornetix.synotliga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerRankingsFragmentTest {

    /**
     * Home with a favourite team, switched to the tab as a user would.
     */
    private static MainActivity openRankings() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        ((TabLayout) main.findViewById(R.id.slidingTabs)).getTabAt(2).select();
        return main;
    }

    @Test
    public void theRankingsListTheScorers() {
        MainActivity main = openRankings();
        RecyclerView ranks = Screens.list(main, PlayerRankingsFragment.class);
        Wait.until(() -> ranks.getAdapter().getItemCount() > 0);
        // The whole text is compared, so a missing, extra or reordered scorer fails the test.
        // Players with the same count keep the order the server gave.
        assertEquals("1.\nIvo Rybář\nBPO\n2\n2.\nRoman Šimek\nDMY\n1\n3.\nTadeáš Novotný\nHLO\n1\n4.\nBohumil Řezníček\nHLO\n1\n"
                + "5.\nMartin Kovář\nDMY\n1\n6.\nEmil Kučera\nMLO\n1\n7.\nHynek Veselý\nBPO\n1\n", Wait.listText(ranks));
    }

    @Test
    public void aFailedRefreshKeepsTheShownRankings() {
        MainActivity main = openRankings();
        PlayerRankingsFragment fragment = Screens.fragment(main, PlayerRankingsFragment.class);
        RecyclerView ranks = fragment.getView().findViewById(R.id.recycler_view);
        Wait.until(() -> ranks.getAdapter().getItemCount() > 0);
        // The rankings path fails with status 500 until put with null restores the stub in
        // finally.
        TestApp.server.fail("/export/league/shooters", 500);
        try {
            fragment.loadData();
            // The wait is for the refresh indicator to go off, which shows that the failed load
            // was handled before the list is read.
            Wait.until(() -> !fragment.swipeRefreshLayout.isRefreshing());
            assertTrue(Wait.listText(ranks).startsWith("1.\nIvo Rybář\n"));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_view).getVisibility());
        } finally {
            TestApp.server.put("/export/league/shooters", null);
        }
    }
}
