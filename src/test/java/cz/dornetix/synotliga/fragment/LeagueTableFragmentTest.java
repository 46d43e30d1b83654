package cz.dornetix.synotliga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.TeamActivity;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeagueTableFragmentTest {

    /**
     * Home with a favourite team, switched to the tab as a user would.
     */
    private static MainActivity openTable() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        ((TabLayout) main.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        return main;
    }

    @Test
    public void theTableListsTheTeamsInOrderAndATapOpensTheTeam() {
        MainActivity main = openTable();
        RecyclerView table = Screens.list(main, LeagueTableFragment.class);
        Wait.until(() -> table.getAdapter().getItemCount() > 6);
        String shown = Wait.listText(table);
        // (?s) lets .* span lines. The pattern checks that places 1 to 6 come in order, each
        // followed by its team's short name.
        assertTrue(shown, shown.matches("(?s)1\\.\nBPO\n.*2\\.\nHLO\n.*3\\.\nZHO\n.*4\\.\nKMO\n.*5\\.\nDMY\n.*6\\.\nMLO\n.*"));

        // Row 3 under the card's top is the third team.
        table.scrollToPosition(3);
        // The scroll only binds the row once the looper runs, which the wait does.
        Wait.until(() -> table.findViewHolderForAdapterPosition(3) != null);
        table.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.click_area).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TeamActivity.class.getName(), intent.getComponent().getClassName());
        // Position 3 holds team 103, which matches third place (ZHO) in the order asserted above.
        assertEquals(103, ((Team) intent.getParcelableExtra("team")).getId());
    }

    @Test
    public void aFailedRefreshKeepsTheShownTable() {
        MainActivity main = openTable();
        LeagueTableFragment fragment = Screens.fragment(main, LeagueTableFragment.class);
        RecyclerView table = fragment.getView().findViewById(R.id.recycler_view);
        Wait.until(() -> table.getAdapter().getItemCount() > 6);
        TestApp.server.fail("/export/league/table", 500);
        try {
            fragment.loadData();
            // The refresh indicator going off shows that the failed load has been handled. Only
            // then are the rows and the empty view checked.
            Wait.until(() -> !fragment.swipeRefreshLayout.isRefreshing());
            assertTrue(Wait.listText(table).startsWith("1.\nBPO\n"));
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_view).getVisibility());
        } finally {
            TestApp.server.put("/export/league/table", null);
        }
    }
}
