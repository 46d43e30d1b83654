/*
 * Tests TeamActivity. The first test opens a team from the league table on the main pager's second
 * page and reads each page of the team pager: info, videos, matches and articles. It also opens a
 * match from the match list. The second test builds the screen for team 101 directly, makes the
 * team-matches endpoint return 500, triggers a refresh and checks the loaded matches stay shown.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.synotliga.fragment.ArticleListFragment;
import cz.dornetix.synotliga.fragment.LeagueTableFragment;
import cz.dornetix.synotliga.fragment.MatchListFragment;
import cz.dornetix.synotliga.fragment.TeamFragment;
import cz.dornetix.synotliga.fragment.VideoListFragment;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamActivityTest {

    /**
     * Selects a page of the team ViewPager, finds the list of that page's fragment by type, and
     * returns it once it holds at least one item.
     */
    private static RecyclerView page(TeamActivity activity, int page, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page);
        RecyclerView list = Screens.list(activity, type);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void theTeamScreenShowsTheTeamsMatchesAndArticles() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        ((ViewPager) main.findViewById(R.id.viewpager_main)).setCurrentItem(1);
        RecyclerView table = Screens.list(main, LeagueTableFragment.class);
        Wait.until(() -> Wait.listText(table).contains("HLO"));
        // Scrolls row by row until a laid-out row contains "HLO"; the wait above guarantees such a
        // row exists.
        for (int i = 0; ; i++) {
            table.scrollToPosition(i);
            Wait.until(() -> true);
            // The holder is null while the row is not laid out, hence the null check.
            RecyclerView.ViewHolder row = table.findViewHolderForAdapterPosition(i);
            if (row != null && Wait.text(row.itemView).contains("HLO")) {
                row.itemView.findViewById(R.id.click_area).performClick();
                break;
            }
        }
        // The table row starts TeamActivity with a plain start, not for a result, so
        // getNextStartedActivity supplies its intent.
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The app bar text holds the team name followed by the four tab titles in pager order.
        assertTrue(Wait.text(team.findViewById(R.id.appbar)).startsWith("Horní Lhota\nTým\nVidea\nZápasy\nČlánky\n"));

        RecyclerView info = page(team, 0, TeamFragment.class);
        Wait.until(() -> Wait.listText(info).contains("Horní Lhota zdolala Dolní Mlýn"));
        String shown = Wait.listText(info);
        // The info list opens with the highlight video, then upcoming and played matches grouped
        // by round.
        assertTrue(shown, shown.startsWith("Sestřih: Horní Lhota - Dolní Mlýn 2:1\n"));
        assertTrue(shown, shown.contains("Nadcházející zápasy\n\n2. kolo\n"));
        assertTrue(shown, shown.contains("\nBílý Potok\n"));
        assertTrue(shown, shown.contains("Odehrané zápasy\n\n1. kolo\n"));
        assertTrue(shown, shown.contains("\nHorní Lhota\n2:1\nDolní Mlýn\nHorní Lhota zdolala Dolní Mlýn\n"));

        assertTrue(Wait.listText(page(team, 1, VideoListFragment.class)).startsWith("Sestřih: Horní Lhota - Dolní Mlýn 2:1\n"));

        RecyclerView matches = page(team, 2, MatchListFragment.class);
        shown = Wait.listText(matches);
        assertTrue(shown, shown.startsWith("Dornetix liga\n\n1. kolo\n"));
        assertTrue(shown, shown.contains("\nHorní Lhota\n2:1\nDolní Mlýn\n2. kolo\n"));
        // The row at position 1 is match 1001, with Dolní Mlýn away, as the asserts check; its tap
        // starts the match screen for a result with Match and Team parcelables.
        matches.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main).performClick();
        Intent match = shadowOf(team).getNextStartedActivityForResult().intent;
        assertEquals(1001, ((Match) match.getParcelableExtra("match")).getId());
        assertEquals("Dolní Mlýn", ((Team) match.getParcelableExtra("away")).getName());

        shown = Wait.listText(page(team, 3, ArticleListFragment.class));
        assertTrue(shown, shown.startsWith("Horní Lhota zdolala Dolní Mlýn\n"));
        assertTrue(shown, shown.contains("Trenér Horní Lhoty: Chceme navázat\n"));
    }

    @Test
    public void aFailedPullToRefreshKeepsTheShownMatches() throws Exception {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        Screens.start(0);
        // loadTeams fills the data manager, so that findTeam(101) can supply the team for the
        // "team" extra.
        App.getDataManager().loadTeams();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamActivity.class)
                .putExtra("team", App.getDataManager().findTeam(101));
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, intent).setup().get();
        RecyclerView matches = page(team, 2, MatchListFragment.class);
        SwipeRefreshLayout swipe = Screens.fragment(team, MatchListFragment.class).getView().findViewById(R.id.swipe_refresh_layout);
        // The refresh listener sits in SwipeRefreshLayout's private mListener field; it is read by
        // reflection and called directly, in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // From here the team-matches endpoint answers with status 500; the finally block clears
        // that.
        TestApp.server.fail("/export/league/teammatches", 500);
        try {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            Wait.until(() -> !swipe.isRefreshing());
            // Once refreshing stops, the list still begins with the competition and first round
            // loaded before the failed refresh.
            assertTrue(Wait.listText(matches).startsWith("Dornetix liga\n\n1. kolo\n"));
        } finally {
            TestApp.server.put("/export/league/teammatches", null);
        }
    }
}
