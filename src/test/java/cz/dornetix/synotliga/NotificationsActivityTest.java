/*
 * Checks the match notification screen opened from Settings. Team 101 is saved as favourite, the
 * app starts, and the second Settings option starts NotificationsActivity, which is built here
 * from that intent. The test then taps one match row twice and waits for TestApp.server to first
 * register and then drop that match's topic for this device.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void aTapSubscribesTheMatchTopicAndASecondTapUnsubscribes() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        SettingsActivity settings = Screens.openSettings(Screens.start(0));
        RecyclerView options = settings.findViewById(R.id.recycler_view);
        // Position 1 of the settings list is the option whose button starts the notifications
        // screen; the started intent is read back below with getNextStartedActivity.
        options.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button).performClick();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // The rows load asynchronously; waiting for more than two items makes sure position 2,
        // used below, exists.
        Wait.until(() -> rows.getAdapter().getItemCount() > 2);
        String shown = Wait.listText(rows);
        assertTrue(shown, shown.startsWith("2. kolo\n"));
        assertTrue(shown, shown.contains("Dolní Mlýn – Zelená Hora\n"));
        assertTrue(shown, shown.contains("Bílý Potok – Horní Lhota\n"));

        // Row 2: the first match of the first day (1004).
        String device = Tools.getDeviceId(screen);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled to the top and the wait covers binding of row 2.
        rows.scrollToPosition(0);
        Wait.until(() -> rows.findViewHolderForAdapterPosition(2) != null);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.main).performClick();
        // The progress indicator appears as soon as the row is tapped, before the server answers,
        // so it is checked before any waiting.
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.progress).getVisibility());
        // Set equality requires exactly this one topic, and the hidden progress shows the row has
        // handled the reply.
        Wait.until(() -> TestApp.server.getTopics(device).equals(Set.of("match_1004"))
                && rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.progress).getVisibility() != View.VISIBLE);

        // A second tap on the same row unsubscribes; success is an empty topic set for the device.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.main).performClick();
        Wait.until(() -> TestApp.server.getTopics(device).isEmpty());
    }
}
