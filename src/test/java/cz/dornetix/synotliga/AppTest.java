package cz.dornetix.synotliga;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.ConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void onCreateSetsUpTheManagers() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getDataManager());
        assertNotNull(App.getSocketManager());
        assertNotNull(App.getBrandManager());
        assertNotNull(App.getNotificationManager());
        assertNotNull(ConsentManager.getInstance());
        assertNotNull(BillingManager.getInstance(RuntimeEnvironment.getApplication(), "sport_liga", null));
        assertTrue(!CNCLogin.isLoggedIn());
        for (Object font : App.fonts) {
            assertNotNull(font);
        }
    }
}
