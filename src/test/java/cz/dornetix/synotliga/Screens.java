package cz.dornetix.synotliga;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.HomePageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Finds the parts of a screen that the tests read.
 */
public final class Screens {

    /**
     * Static helpers only.
     */
    private Screens() {
    }

    /**
     * Starts the app from its launcher intent; on a first run the intro asks for a favourite team
     * and the one at teamPosition in its grid is chosen.
     */
    public static MainActivity start(int teamPosition) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Either the splash goes away, or on a first run the intro is started for a result.
        Wait.until(() -> main.findViewById(R.id.splash).getVisibility() == View.GONE
                || shadowOf(main).peekNextStartedActivityForResult() != null);
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            Intent introIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            // Granted before the intro is built, so the intro sees notifications as allowed.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
            View next = intro.findViewById(R.id.button_next);
            // The first Next shows the team grid. The two Nexts after the choice finish the intro.
            next.performClick();
            Wait.until(() -> intro.findViewById(R.id.recycler) != null);
            RecyclerView teams = intro.findViewById(R.id.recycler);
            Wait.until(() -> teams.findViewHolderForAdapterPosition(teamPosition) != null);
            teams.findViewHolderForAdapterPosition(teamPosition).itemView.performClick();
            next.performClick();
            next.performClick();
            // Passes the intro's own result code back to MainActivity, as the system would.
            shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
        }
        return main;
    }

    /**
     * Opens Settings from the home screen's menu, as the app starts it.
     */
    public static SettingsActivity openSettings(MainActivity main) {
        // Waits until home is shown, so the menu exists before it is clicked.
        list(main, HomePageFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is started for a result. Callers deliver its result back through this intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // A fragment counts as ready only once it is attached and its view exists.
        Wait.until(() -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type);
    }

    /**
     * The list of the fragment of that type the activity shows.
     */
    public static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView().findViewById(R.id.recycler_view);
    }

    /**
     * The row of a list whose text begins with that title line, scrolled into view; null if none.
     */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and the looper is idled so that its holder is bound.
            // Without this, findViewHolderForAdapterPosition would return null.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The title must be followed by a newline, so a longer title that merely starts with
            // it does not match.
            if (Wait.text(row).startsWith(title + "\n")) {
                return row;
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of that type; null if none is attached yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
