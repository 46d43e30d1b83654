/*
 * Checks that the article page of a team screen loads a second page of articles when the list
 * reaches its end. The test marks team 101 as favourite, opens home, and taps rows of the league
 * table until one starts the team screen for team 105. It builds that screen from the recorded
 * intent and switches its pager to page 3. It then scrolls to the end until row 20 has loaded, and
 * checks the first and last titles. openTeam uses the league table the way a user would.
 */
package cz.dornetix.synotliga.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.TeamActivity;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.holder.TeamRankHolder;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleListFragmentTest {

    @Test
    public void theTeamsArticlesPageInASecondPageFromTheServer() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        // Robolectric only records the intent that a tap starts and does not launch it, so the
        // team screen is built here from that intent.
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, openTeam(main, 105)).setup().get();
        ((ViewPager) team.findViewById(R.id.view_pager)).setCurrentItem(3);
        RecyclerView list = Screens.list(team, ArticleListFragment.class);

        // Modrá Louka has 21 articles, a page of 20 and one more that the end of the list loads
        Wait.until(() -> list.getAdapter().getItemCount() > 20);
        // Each poll scrolls to the current last row, so that reaching the end can ask for more.
        // The wait ends once position 20 is no longer of view type 100. The wait above guarantees
        // that position 20 already exists.
        Wait.until(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemViewType(20) != 100;
        });
        // This must be exactly 21: the second page must add its one row to the first twenty,
        // without replacing them or repeating them.
        assertEquals(21, list.getAdapter().getItemCount());
        String shown = Wait.listText(list);
        assertTrue(shown, shown.startsWith("Před 2. kolem: Kamenný Most hostí Modrou Louku\n"));
        // listText has just scrolled through every row and ended on the last one, so position 20
        // is bound and has a holder to read.
        String last = Wait.text(list.findViewHolderForAdapterPosition(20).itemView);
        assertTrue(last, last.startsWith("Modrá Louka: ohlasy z tréninku 18\n"));
    }

    /**
     * Taps the team's row in the league table and returns the intent it started.
     */
    private static Intent openTeam(MainActivity main, int teamId) {
        RecyclerView table = Screens.list(main, LeagueTableFragment.class);
        Wait.until(() -> table.getAdapter().getItemCount() > 6);
        // Rows that are not TeamRankHolder are skipped. Each tapped team row starts one intent,
        // and getNextStartedActivity takes it, so the next tap's intent is read fresh.
        for (int i = 0; i < table.getAdapter().getItemCount(); i++) {
            table.scrollToPosition(i);
            // A condition that is always true just runs the main looper once, so the row that was
            // scrolled to gets bound before it is looked up.
            Wait.until(() -> true);
            RecyclerView.ViewHolder row = table.findViewHolderForAdapterPosition(i);
            if (row instanceof TeamRankHolder) {
                row.itemView.findViewById(R.id.click_area).performClick();
                Intent intent = shadowOf(main).getNextStartedActivity();
                if (((Team) intent.getParcelableExtra("team")).getId() == teamId) {
                    return intent;
                }
            }
        }
        // Reached when every row has been tried and none opened the wanted team.
        throw new AssertionError("no row for team " + teamId);
    }
}
