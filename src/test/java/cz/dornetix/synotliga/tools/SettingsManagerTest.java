/*
 * Checks how SettingsManager keeps the favourite team ids and the per-index bell hint flags in
 * shared preferences.
 */
package cz.dornetix.synotliga.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTeamListSurvivesAsStoredAndDropsWhatIsNoNumber() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(Arrays.asList(103, 101)), context);
        // Ids come back in the stored order, 103 before 101, not sorted.
        assertEquals(Arrays.asList(103, 101), SettingsManager.getFavoriteTeamIds(context));

        // A raw value is written straight into the preferences file and key the reader uses.
        // "5,x,,7," reads as [5, 7]: the non-number, the empty piece and the trailing empty piece
        // are dropped.
        context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit().putString("b2", "5,x,,7,").commit();
        assertEquals(Arrays.asList(5, 7), SettingsManager.getFavoriteTeamIds(context));
    }

    @Test
    public void maskedFlagsAreClearUntilSetFalse() {
        // A flag reads true until set false. Clearing index 2 leaves index 4 true, and setting 2
        // back to true restores it.
        assertTrue(SettingsManager.isBellHintPending(2, context));
        SettingsManager.setBellHintPending(2, false, context);
        assertFalse(SettingsManager.isBellHintPending(2, context));
        assertTrue(SettingsManager.isBellHintPending(4, context));
        SettingsManager.setBellHintPending(2, true, context);
        assertTrue(SettingsManager.isBellHintPending(2, context));
    }
}
