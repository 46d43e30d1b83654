/*
 * Tests the premium gate and the purchase screen against TestApp.server. Each test saves team 102
 * as favourite, starts the app and taps the premium video on the home page. It then accepts the
 * gate dialog and builds PurchaseActivity from the intent the app started for a result. One test
 * follows the buy flow until billing refuses and checks that premium stays locked. The other
 * activates a subscription on the server, hands BillingManager a purchase, and checks that the
 * video then opens in the player.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.synotliga.fragment.HomePageFragment;
import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;
import cz.dornetix.videoplayer.VideoFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    /**
     * Title of the video that shows the premium gate, instead of starting the player, while no
     * subscription is active.
     */
    private static final String PREMIUM = "Taktická analýza: Dolní Mlýn";

    /**
     * Runs before each test, so that the home page lists team 102's videos, which include PREMIUM.
     */
    @Before
    public void favouriteTeamWithPremiumVideos() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(102)), RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs the queued main-looper tasks, so that clicks, scrolls and dialogs take effect
        // before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly,
     * or null if there is none; contentEquals compares the CharSequence, so styled text matches
     * too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the video of that title in the home page's video row.
     */
    private static void tapVideo(MainActivity main, String title) {
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        Wait.until(() -> Wait.listText(home).contains(title));
        View view = null;
        // Scrolls one row at a time until a bound row holds the title; the wait above guarantees
        // the title is somewhere in the list.
        for (int i = 0; view == null; i++) {
            home.scrollToPosition(i);
            idle();
            view = find(home.findViewHolderForAdapterPosition(i).itemView, title);
        }
        // Climbs from the matching TextView to the view whose parent is the nearest RecyclerView,
        // the item holding that title, because its container is the clickable part.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.container).performClick();
        idle();
    }

    /**
     * The premium gate: its buy button opens the purchase screen, built here from the app's intent.
     */
    private static Intent openPurchaseFromTheGate(MainActivity main) {
        tapVideo(main, PREMIUM);
        AlertDialog gate = Wait.dialog();
        // The dialog is identified as the gate by text that begins with the Premium heading
        // followed by the premium_info string.
        assertTrue(Wait.text(gate.getWindow().getDecorView()).startsWith("Premium\n" + main.getString(R.string.premium_info)));
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The buy button starts the purchase screen for a result; the returned intent is also the
        // key used later to deliver that result back to main.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aPurchaseAttemptEndsUnpaidAndPremiumStaysLocked() {
        MainActivity main = Screens.start(0);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, openPurchaseFromTheGate(main)).setup().get();
        // Pins the whole screen text in on-screen order: the login entry, the two product cards
        // with their descriptions and prices, and the buy button.
        assertEquals("Přihlásit se\n"
                + "Všechna videa ligy bez omezení\nSestřihy a rozhovory ke každému zápasu\n"
                + "\nMěsíční předplatné\nZrušit lze kdykoli\n99 Kč / měsíc\n"
                + "\nRoční předplatné\nDva měsíce zdarma\n990 Kč / rok\n"
                + "Koupit\n", Wait.text(purchase.findViewById(R.id.root)));
        ViewGroup products = purchase.findViewById(R.id.buttonList);
        // The second product, the yearly one, starts checked and the monthly one does not.
        assertFalse(((CheckBox) products.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        assertTrue(((CheckBox) products.getChildAt(1).findViewById(R.id.checkBox)).isChecked());

        purchase.findViewById(R.id.btnBuy).performClick();
        // Buy first shows the terms dialog, and only its positive button goes on to billing.
        AlertDialog terms = Wait.dialog();
        assertTrue(Wait.text(terms.getWindow().getDecorView()).startsWith(purchase.getString(R.string.terms_and_conditions)));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the billing client answers that billing is unavailable: nothing is bought, the backend says unpaid
        assertFalse(purchase.isFinishing());
        assertFalse(CNCData.isActive(purchase));
        // Repeating the check after a forced sync shows that unpaid is the backend's answer, not
        // only the locally stored state.
        CNCData.refreshWithSync(purchase);
        assertFalse(CNCData.isActive(purchase));
        purchase.finish();
        // With the purchase screen closed, tapping the same video must bring back the gate.
        tapVideo(main, PREMIUM);
        assertTrue(Wait.text(Wait.dialog().getWindow().getDecorView()).contains(main.getString(R.string.premium_info)));
    }

    @Test
    public void aSubscriptionOnTheBackendUnlocksThePremiumVideo() throws Exception {
        // The subscription is activated for this device id before the app starts; the finally
        // block deactivates it so that other tests start unsubscribed.
        String device = Tools.getDeviceId(RuntimeEnvironment.getApplication());
        TestApp.server.activateSubscription(device);
        try {
            MainActivity main = Screens.start(0);
            Intent intent = openPurchaseFromTheGate(main);
            PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();

            // Google Play's answer to a purchase: the receipt goes to the backend and the state is refreshed
            String receipt = "{\"orderId\":\"GPA.0000-1111-2222-33333\",\"packageName\":\"cz.dornetix.synotliga\","
                    + "\"productId\":\"cz.dornetix.synotliga.sub.year\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"purchaseToken\":\"" + device + "\",\"autoRenewing\":true}";
            // Calls onPurchasesUpdated directly with an OK result and a Purchase built from the
            // receipt JSON, the way the billing library reports a completed purchase.
            BillingManager.getInstanceForActivity(purchase).onPurchasesUpdated(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    List.of(new Purchase(receipt, "signature")));
            // On success the screen finishes with RESULT_OK, the server holds this exact receipt,
            // and CNCData reports an active subscription.
            Wait.until(purchase::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
            assertTrue(TestApp.server.getReceipts().contains(receipt));
            assertTrue(CNCData.isActive(purchase));

            // Delivering RESULT_OK for the original request makes a new MainActivity appear in
            // activityRef; the wait ends when it differs from main.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
            Wait.until(() -> MainActivity.activityRef.get() != main);
            MainActivity again = MainActivity.activityRef.get();
            // On the new instance the same tap starts VideoPlayerActivity, with the video files in
            // the "vifi" extra, instead of showing the gate.
            tapVideo(again, PREMIUM);
            Intent player = shadowOf(again).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            ArrayList<VideoFile> files = player.getParcelableArrayListExtra("vifi");
            assertTrue(files.get(0).getUrl().startsWith("https://img.media.example/video/5007/"));
        } finally {
            TestApp.server.deactivateSubscription(device);
        }
    }
}
