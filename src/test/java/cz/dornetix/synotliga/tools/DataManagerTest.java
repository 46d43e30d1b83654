/*
 * Checks two paths through the data manager against the test server. Loading the home page for one
 * favourite team fills its round, its matches and its articles from the sample data. A server
 * error on the league-table request shows up as the table screen's error text. The second test
 * makes the server fail one path and clears that in a finally block, because the server is shared
 * by every test in the process.
 */
package cz.dornetix.synotliga.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.MainActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.fragment.LeagueTableFragment;
import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.model.HomePage;
import cz.dornetix.synotliga.model.Match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void loadHomePageReadsTheSampleForTheFavouriteTeam() {
        HomePage homePage = new HomePage();
        // The home page is asked for with a single team id; every assertion below depends on the
        // sample data served for that id.
        homePage.setIds(new ArrayList<>(Collections.singletonList(102)));

        // loadHomePage fills the passed object in place and returns a status, which must be 0 for
        // the fields below to be set.
        assertEquals(0, App.getDataManager().loadHomePage(homePage));

        assertEquals("2. kolo", homePage.getRound().getName());
        assertEquals(3, homePage.getRoundItems().size());
        // The teams of the first round item are resolved through findTeam, so this also needs the
        // team list loaded with the home page.
        Match live = homePage.getRoundItems().get(0);
        assertEquals("Dolní Mlýn", App.getDataManager().findTeam(live.getHomeId()).getName());
        assertEquals("Zelená Hora", App.getDataManager().findTeam(live.getAwayId()).getName());
        // Titles are collected in the order the page holds them, so the comparison checks the
        // article order as well as the texts.
        ArrayList<String> titles = new ArrayList<>();
        for (Article article : homePage.getArticles()) {
            titles.add(article.getTitle());
        }
        assertEquals(Arrays.asList("Dolní Mlýn vede nad Zelenou Horou", "Horní Lhota zdolala Dolní Mlýn"), titles);
    }

    @Test
    public void aServerErrorReachesTheTableAsItsStatus() {
        // Until put(..., null) in the finally block, the server answers this path with 503 instead
        // of its sample data.
        TestApp.server.fail("/export/league/table", 503);
        try {
            // A favourite team is saved before the main screen starts, as the other screen tests
            // do.
            SettingsManager.saveFavoriteTeamIds(new ArrayList<>(Collections.singletonList(101)), RuntimeEnvironment.getApplication());
            MainActivity main = Screens.start(0);
            View table = Screens.fragment(main, LeagueTableFragment.class).getView();
            TextView message = table.findViewById(R.id.error_message);
            // The table is filled after start returns, so the test polls until the error view
            // becomes visible.
            Wait.until(() -> message.getVisibility() == View.VISIBLE);
            // The shown text must match errorMessage for the same code, and the next line requires
            // the code itself in it, so a wording that drops the number fails here.
            assertEquals(cz.dornetix.data.DataManager.errorMessage(503, main), message.getText().toString());
            assertTrue(message.getText().toString().contains("503"));
        } finally {
            TestApp.server.put("/export/league/table", null);
        }
    }
}
