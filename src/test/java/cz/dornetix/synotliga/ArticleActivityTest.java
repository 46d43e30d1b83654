/*
 * Checks the article detail screen reached from the home page. openFirstArticleIn scrolls the home
 * list one row at a time and taps the first article row, and the intent that tap started is used
 * to build ArticleActivity. The first test reads the detail's text and image and its web button.
 * The second registers a launcher activity for the sport app with the shadow package manager, then
 * checks that after the open-in-app question is answered once, both the detail button and a list
 * tap start that app. Both tests save team 101 as the favorite team before starting MainActivity.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.holder.ArticleLargeViewHolder;
import cz.dornetix.synotliga.holder.ArticleViewHolder;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * Package of the sport app; whether it is installed changes the detail button's label and
     * target.
     */
    private static final String SPORT_APP = "cz.ringieraxelspringer.iSport";

    @Test
    public void theDetailShowsTheArticleAndItsWebButtonOpensItsUrl() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        ArticleActivity detail = Robolectric.buildActivity(ArticleActivity.class, openFirstArticle(main)).setup().get();

        String shown = Wait.text(detail.findViewById(R.id.article_root));
        // The date is read back from the date view rather than fixed in the test, so only the
        // order of title, date and lead text is checked.
        assertTrue(shown, shown.startsWith("Horní Lhota zdolala Dolní Mlýn\n"
                + ((TextView) detail.findViewById(R.id.article_dateview)).getText() + "\nDerby rozhodl gól v závěru.\n"));
        ImageView image = detail.findViewById(R.id.article_imageview);
        // The image is set later than the text, so the test waits for a drawable.
        Wait.until(() -> image.getDrawable() != null);

        // The web button is found by its label text within the article root.
        button(detail, detail.getString(R.string.open_web)).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://news-portal.example/clanek/4004", web.getDataString());
    }

    @Test
    public void theOpenInAppQuestionIsAskedOnceAndRemembered() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        MainActivity main = Screens.start(0);
        Intent articleIntent = openFirstArticle(main);
        ArticleActivity detail = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();

        // without the sport app the button leads to its store page
        Button action = detail.findViewById(R.id.article_action_btn);
        assertEquals(detail.getString(R.string.download), action.getText().toString());
        action.performClick();
        // Without the app, the button opens a market URL for the package.
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("market://details?id="));

        installSportApp();
        // A fresh detail is built from the same intent, so it sees the newly installed package.
        detail = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();
        action = detail.findViewById(R.id.article_action_btn);
        assertEquals(detail.getString(R.string.open_article), action.getText().toString());
        action.performClick();
        AlertDialog question = Wait.dialog();
        // Confirming the question starts the sport app with article 4004 under the extra aid.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        Intent inApp = shadowOf(detail).getNextStartedActivity();
        assertEquals(SPORT_APP, inApp.getPackage());
        assertEquals(4004, inApp.getIntExtra("aid", 0));

        // the answer is kept: the next tap in the list opens the article in the sport app
        ShadowDialog.reset();
        // The list tap itself now starts the sport app instead of ArticleActivity.
        assertEquals(SPORT_APP, openFirstArticleIn(main).getPackage());
        action.performClick();
        // The remembered answer means no question dialog opens on the second tap.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SPORT_APP, shadowOf(detail).getNextStartedActivity().getPackage());
    }

    private static Intent openFirstArticle(MainActivity main) {
        Intent intent = openFirstArticleIn(main);
        // Asserts that the tap started ArticleActivity; openFirstArticleIn alone accepts any
        // started intent.
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Taps the first article of the home page and returns what it started.
     */
    private static Intent openFirstArticleIn(MainActivity main) {
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        // More than 5 rows is taken as the home list having loaded its content.
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
            home.scrollToPosition(i);
            Wait.until(() -> true);
            // findViewHolderForAdapterPosition finds only laid-out rows, which is why each
            // position is scrolled to first; a null row fails both instanceof checks and is
            // skipped.
            RecyclerView.ViewHolder row = home.findViewHolderForAdapterPosition(i);
            if (row instanceof ArticleLargeViewHolder || row instanceof ArticleViewHolder) {
                row.itemView.findViewById(R.id.item_click_view).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Reached only if no row on the whole list is an article holder.
        throw new AssertionError("no article on the home page");
    }

    private static void installSportApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = SPORT_APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The resolve info is registered for exactly this main/launcher intent restricted to the
        // package, so a launch-intent lookup for the package finds an activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SPORT_APP);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = SPORT_APP;
        resolve.activityInfo.name = SPORT_APP + ".MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, resolve);
    }

    private static View button(ArticleActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.article_root).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; an empty result throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }
}
