/*
 * Checks that the set of matches the user asked to be notified about outlives its
 * NotificationManager. When the server's topic list cannot be fetched, a newly built manager falls
 * back to the locally kept list. When the server answers, its list wins over the local one.
 */
package cz.dornetix.synotliga.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    @Test
    public void theTopicListIsKeptAcrossARestart() {
        Application app = RuntimeEnvironment.getApplication();
        // Rounds must be loaded first, or findMatch has no matches to look the ids up in.
        App.getDataManager().loadRounds();
        Match match = App.getDataManager().findMatch(1005);
        Match other = App.getDataManager().findMatch(1006);
        // setNotified returns 0 when the subscription was stored.
        assertEquals(0, App.getNotificationManager().setNotified(match, true));

        // The restarted process builds a new manager; its start-up cannot get the server's list.
        String topics = "/app_export/mobile_app_topics/" + cz.dornetix.tools.Tools.getDeviceId(app) + "/sport_liga";
        // The path carries the device id, so it is built the same way the manager builds it;
        // failing it with 500 forces the local fallback.
        TestApp.server.fail(topics, 500);
        try {
            NotificationManager restarted = new NotificationManager(app);
            restarted.loadNotifications(true);
            assertTrue(restarted.isNotified(match));
            // The other match was never set, so a fallback that marked every match would fail
            // here.
            assertFalse(restarted.isNotified(other));
        } finally {
            TestApp.server.put(topics, null);
        }

        // With the server answering, its list is taken.
        CNCData.unsubscribeTopic(match.getNotificationTopic(), app);
        NotificationManager restarted = new NotificationManager(app);
        restarted.loadNotifications(true);
        assertFalse(restarted.isNotified(match));
    }
}
