/*
 * Drives sign-in and sign-out end to end under Robolectric. A browser package is registered before
 * each test, and LoginActivity is built from the intent a caller screen started. AppAuth's
 * AuthorizationManagementActivity and RedirectUriReceiverActivity are then run by hand, using the
 * redirect that TestApp.server returns for an e-mail. Results are checked through CNCLogin,
 * through the requests the server recorded on /connect/token, and through the e-mail the server
 * links to this device. TestApp.server is static and shared, so every response changed with put or
 * fail, and the token lifetime, is set back in a finally block, and signed-in tests log out there
 * too.
 */
package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.synotliga.PurchaseActivity;
import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.SettingsActivity;
import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.tools.Tools;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The e-mail every sign-in uses; getEmail and the server's linked e-mail are compared with it.
     */
    private static final String JANA = "jana.novakova@mail.example";

    /**
     * The phone has a browser, which AppAuth needs for the sign-in page.
     */
    @Before
    public void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("00")};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // Package, activity and intent filter are registered separately. The filter is what makes
        // an ACTION_VIEW query for http or https with CATEGORY_BROWSABLE resolve to this
        // component.
        ComponentName component = new ComponentName(browser.packageName, "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs the tasks queued on the main looper, so work the app posted, such as starting an
     * activity after a click, has happened before the test reads the started intents.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The LoginActivity the app started from the caller, run up to the sign-in page.
     */
    private static ActivityController<LoginActivity> openLogin(Activity caller) {
        // Idles first so that the caller's startActivity for LoginActivity has been recorded
        // before it is taken.
        idle();
        // LoginActivity is built from the exact intent the caller started, so the extras the app
        // put on it reach onCreate; setup runs create, start and resume.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        Wait.until(() -> startedAuthorization(login.get()));
        return login;
    }

    /**
     * Uses peek rather than get, so the authorization intent stays queued and signIn can still
     * take it afterwards. Request code 101 and the AuthorizationManagementActivity component
     * together identify AppAuth's authorization start.
     */
    private static boolean startedAuthorization(Activity login) {
        ShadowActivity.IntentForResult next = shadowOf(login).peekNextStartedActivityForResult();
        return next != null && next.requestCode == 101
                && AuthorizationManagementActivity.class.getName().equals(next.intent.getComponent().getClassName());
    }

    /**
     * What the browser and the user do: the sign-in page the app opened is answered for the
     * e-mail, and the redirect goes through AppAuth's receiver back to the login screen.
     */
    private static void signIn(ActivityController<LoginActivity> login, String email) {
        // Takes the queued authorization intent; the same object is later passed to receiveResult,
        // which uses it to find the request code.
        Intent authIntent = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        // LoginActivity is paused and stopped, as when the browser covers it.
        login.pause().stop();
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, authIntent).setup();
        // On setup the management activity starts the browser; the data of that started intent is
        // the authorization page URL.
        String page = shadowOf(management.get()).getNextStartedActivity().getDataString();
        // The server answers the page for the given e-mail and returns the redirect URI carrying
        // the result.
        String redirect = TestApp.server.authorize(page, email);
        // The receiver activity gets the redirect as a VIEW intent and starts an intent back to
        // the management activity, which is read from it next.
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup().get();
        // The management activity is stopped before newIntent and then restarted, the order
        // Android uses to hand a new intent to a covered activity; it then sets its result code
        // and result intent.
        management.pause().stop().newIntent(shadowOf(receiver).getNextStartedActivity()).restart().resume();
        shadowOf(login.get()).receiveResult(authIntent, shadowOf(management.get()).getResultCode(),
                shadowOf(management.get()).getResultIntent());
        // Brings LoginActivity back to the foreground after the result, as when the browser
        // closes.
        login.restart().resume();
    }

    /**
     * startLogout only starts LogoutActivity from the given activity; the test must build that
     * activity itself and wait until CNCLogin reports signed out.
     */
    private static void logout(Activity from) {
        CNCLogin.startLogout(from);
        Robolectric.buildActivity(LogoutActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        Wait.until(() -> !CNCLogin.isLoggedIn());
    }

    /**
     * Finds the settings row titled with title_account and clicks its button, which opens the
     * account dialog.
     */
    private static void clickAccountRow(SettingsActivity settings) {
        Screens.row(settings.findViewById(R.id.recycler_view), settings.getString(R.string.title_account))
                .findViewById(R.id.button).performClick();
    }

    /**
     * Settings opened by a user who is not signed in; the account row leads to the sign-in.
     */
    private static SettingsActivity signInFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickAccountRow(settings);
        // For a signed-out user the account dialog's positive button leads to LoginActivity.
        Wait.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(openLogin(settings), JANA);
        Wait.until(CNCLogin::isLoggedIn);
        return settings;
    }

    @Test
    public void loginFromThePurchaseScreenSavesTheUserAndLinksTheDevice() {
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class).setup();
        // The login prompt is shown while no one is signed in.
        assertEquals(View.VISIBLE, purchase.get().findViewById(R.id.loginPrompt).getVisibility());
        purchase.get().findViewById(R.id.loginButton).performClick();
        // Paused as when LoginActivity covers it; it is resumed only after the sign-in, so it
        // redraws its login state then.
        purchase.pause();
        ActivityController<LoginActivity> login = openLogin(purchase.get());
        // The token request count before this sign-in, so the check afterwards counts only the
        // exchanges this sign-in made.
        int tokenRequests = TestApp.server.getRequests("/connect/token").size();
        signIn(login, JANA);
        // paused and resumed again while the sign-in completes: the code is exchanged once
        login.pause().resume();
        try {
            Wait.until(CNCLogin::isLoggedIn);
            // One more than the baseline, even though LoginActivity was paused and resumed again.
            assertEquals(tokenRequests + 1, TestApp.server.getRequests("/connect/token").size());
            assertEquals(JANA, CNCLogin.getEmail());
            assertEquals("u-1001", CNCLogin.getId());
            // A successful sign-in finishes LoginActivity.
            assertTrue(login.get().isFinishing());
            // App.onUserAction links the device's subscription to the account
            String device = Tools.getDeviceId(RuntimeEnvironment.getApplication());
            Wait.until(() -> JANA.equals(TestApp.server.getLinkedEmail(device)));

            purchase.resume();
            assertEquals(View.GONE, purchase.get().findViewById(R.id.loginPrompt).getVisibility());
            // The name is built from the user info's given and family names.
            assertEquals("Přihlášen jako Jana Nováková\n", Wait.text(purchase.get().findViewById(R.id.loginInfoText)));
        } finally {
            // In finally, so a failed assertion still leaves the next test signed out.
            logout(purchase.get());
        }
    }

    @Test
    public void logoutFromTheSettingsAccountRowClearsTheUser() {
        SettingsActivity settings = signInFromSettings();
        String device = Tools.getDeviceId(settings);
        // Waits for the link first; otherwise the final wait for a null link could pass before the
        // sign-in ever linked the device.
        Wait.until(() -> JANA.equals(TestApp.server.getLinkedEmail(device)));

        clickAccountRow(settings);
        // For a signed-in user the account dialog's neutral button starts the logout.
        Wait.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the click's startActivity for LogoutActivity be recorded before it is taken.
        idle();
        Robolectric.buildActivity(LogoutActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        Wait.until(() -> !CNCLogin.isLoggedIn());
        assertNull(CNCLogin.getEmail());
        // Both CNCLogin and the auth session held by CNCSession must report signed out.
        assertFalse(CNCSession.getInstance().getAuthSession().isLoggedIn());
        Wait.until(() -> TestApp.server.getLinkedEmail(device) == null);
    }

    @Test
    public void deletingTheAccountFromSettingsRecordsTheUserAndASecondDeletionIsRefused() {
        SettingsActivity settings = signInFromSettings();
        try {
            // The same delete action runs twice. The first round expects the success message; the
            // second, for an account the server already deleted, expects message_account_exists.
            for (int message : new int[] {R.string.message_account_remove_success, R.string.message_account_exists}) {
                clickAccountRow(settings);
                Wait.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Waits until the latest dialog's text contains this round's message.
                Wait.until(() -> Wait.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(settings.getString(message)));
                // Dismissed so the next round starts with no dialog open.
                Wait.dialog().dismiss();
            }
            assertTrue(TestApp.server.getDeletedAccounts().contains(JANA));
        } finally {
            logout(settings);
        }
    }

    @Test
    public void backInTheForegroundTheSessionIsRefreshedAndEndsWhenTheTokenIsGone() {
        // A lifetime of 0 makes the token from this sign-in already expired when the app comes
        // back to the foreground.
        TestApp.server.setTokenLifetime(0);
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class).setup();
        try {
            purchase.get().findViewById(R.id.loginButton).performClick();
            signIn(openLogin(purchase.get()), JANA);
            Wait.until(CNCLogin::isLoggedIn);
            String device = Tools.getDeviceId(purchase.get());
            Wait.until(() -> JANA.equals(TestApp.server.getLinkedEmail(device)));
            // The token request count after sign-in; the first request after it is the refresh
            // checked below.
            int refreshes = TestApp.server.getRequests("/connect/token").size();

            // the expired token is refreshed and the user info reloaded
            TestApp.server.put("/connect/userinfo", "{\"sub\":\"u-1001\",\"email\":\"" + JANA
                    + "\",\"given_name\":\"Jana\",\"family_name\":\"Malá\"}");
            // Stopping and restarting the purchase screen plays the app leaving and returning to
            // the foreground.
            purchase.pause().stop().restart().resume();
            // The changed family name shows that the user info was loaded again after the refresh.
            Wait.until(() -> "Jana Malá".equals(CNCLogin.getDisplayName()));
            // Exactly one new token request, and the request at index refreshes is a refresh_token
            // grant.
            assertEquals(refreshes + 1, TestApp.server.getRequests("/connect/token").size());
            assertTrue(TestApp.server.getRequests("/connect/token").get(refreshes).getBody().readUtf8()
                    .contains("grant_type=refresh_token"));

            // the server no longer knows the session: the user is logged out and the device unlinked
            TestApp.server.put("/connect/token", "{\"error\":\"invalid_grant\"}");
            purchase.pause().stop().restart().resume();
            Wait.until(() -> !CNCLogin.isLoggedIn());
            Wait.until(() -> TestApp.server.getLinkedEmail(device) == null);
        } finally {
            // Restores the lifetime and clears both overrides; the logout below runs only if a
            // failed assertion left the user signed in.
            TestApp.server.setTokenLifetime(3600);
            TestApp.server.put("/connect/userinfo", null);
            TestApp.server.put("/connect/token", null);
            if (CNCLogin.isLoggedIn()) {
                logout(purchase.get());
            }
        }
    }

    @Test
    public void loginEndsInADialogForAnotherDeviceOfflineAndWhenTheServerRefusesTheCodeOrUserInfo() {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class).setup();
        // While offline, LoginActivity is built directly instead of through openLogin, because no
        // authorization start is expected to wait for.
        app.setOnline(false);
        purchase.get().findViewById(R.id.loginButton).performClick();
        idle();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(purchase.get()).getNextStartedActivity()).setup();
        AlertDialog offline = Wait.dialog();
        // The dialog text is compared line by line with the app's strings i and h.
        assertTrue(Wait.text(offline.getWindow().getDecorView()).startsWith(app.getString(R.string.i) + "\n" + app.getString(R.string.h) + "\n"));
        assertFalse(startedAuthorization(login.get()));
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the offline dialog finishes LoginActivity.
        assertTrue(login.get().isFinishing());

        app.setOnline(true);
        // The token endpoint now answers invalid_grant, so the code exchange after the sign-in
        // page is refused.
        TestApp.server.put("/connect/token", "{\"error\":\"invalid_grant\"}");
        try {
            purchase.get().findViewById(R.id.loginButton).performClick();
            login = openLogin(purchase.get());
            signIn(login, JANA);
            // getLatestDialog still returns the offline dialog until a new one opens, so the wait
            // requires a different dialog that is showing.
            Wait.until(() -> ShadowDialog.getLatestDialog() != offline && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog refused = Wait.dialog();
            assertTrue(Wait.text(refused.getWindow().getDecorView()).startsWith(app.getString(R.string.e) + "\n" + app.getString(R.string.b) + "\n"));
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(login.get().isFinishing());
            assertFalse(CNCLogin.isLoggedIn());

            // an error status from the user info endpoint is no user info
            TestApp.server.put("/connect/token", null);
            // The code exchange succeeds again, but the user info request gets status 401.
            TestApp.server.fail("/connect/userinfo", 401);
            purchase.get().findViewById(R.id.loginButton).performClick();
            signIn(openLogin(purchase.get()), JANA);
            // Waits for a new AlertDialog rather than the refused one.
            Wait.until(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog noUserInfo = Wait.dialog();
            assertTrue(Wait.text(noUserInfo.getWindow().getDecorView()).startsWith(app.getString(R.string.e) + "\n" + app.getString(R.string.f) + "\n"));
            noUserInfo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertFalse(CNCLogin.isLoggedIn());

            // a request that does not carry this device's id opens no sign-in page
            ActivityController<LoginActivity> foreign = Robolectric.buildActivity(LoginActivity.class,
                    new Intent(app, LoginActivity.class).putExtra("cid", "another-device")).setup();
            AlertDialog invalid = Wait.dialog();
            // Strings e and then the literal text Invalid request id.
            assertTrue(Wait.text(invalid.getWindow().getDecorView()).startsWith(app.getString(R.string.e) + "\nInvalid request id\n"));
            assertFalse(startedAuthorization(foreign.get()));
            invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } finally {
            TestApp.server.put("/connect/token", null);
            TestApp.server.put("/connect/userinfo", null);
            // No sign-in here is expected to succeed, so there is no logout to go through; the
            // auth state is cleared directly instead.
            CNCSession.getInstance().getAuthSession().clearAuthState();
        }
    }
}
