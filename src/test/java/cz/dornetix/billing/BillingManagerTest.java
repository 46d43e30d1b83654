package cz.dornetix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import cz.dornetix.synotliga.TestApp;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.Tools;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchases are fed straight into the manager, and each upload is checked on the test server's
 * request log.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * What Google Play reports for a bought subscription.
     */
    private static void purchased(BillingManager billing, String token) throws Exception {
        // The token carries the device id, so this run's receipts can be told apart from those of
        // other tests in the log.
        String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"cz.dornetix.synotliga\","
                + "\"productId\":\"cz.dornetix.synotliga.sub.month\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"autoRenewing\":true}";
        // This goes straight into the listener the billing client would call, so no Play
        // connection is needed.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase(json, "signature")));
    }

    @Test
    public void theReceiptUploadIsTriedThreeTimesWithTheAuthHeader() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BillingManager billing = BillingManager.getInstanceForActivity(Robolectric.buildActivity(Activity.class).get());
        billing.setPurchaseListener(null); // no purchase screen is open
        // the manager lives as long as the process: it sends the device id of the app it was built with
        String device = Tools.getDeviceId(billing.context);
        String path = "/app_export/mobile_app_purchased/" + device + "/sport_liga/store";
        String state = "/app_export/mobile_app_state/" + Tools.getDeviceId(app) + "/sport_liga";
        // The manager and server outlive a single test, so counts are taken first and later checks
        // compare against them.
        int uploads = TestApp.server.getRequests(path).size();
        int refreshes = TestApp.server.getRequests(state).size();

        // Every upload to this path answers 503 until the finally block clears it, so later tests
        // see a working server.
        TestApp.server.fail(path, 503);
        try {
            purchased(billing, "failing-" + device);
            // after the third failed try the purchase is kept and the state refreshed
            Wait.until(() -> TestApp.server.getRequests(state).size() > refreshes);
            // Exactly three tries: the count is read only after the state refresh, which follows
            // the last failed try.
            assertEquals(uploads + 3, TestApp.server.getRequests(path).size());
        } finally {
            TestApp.server.put(path, null);
        }
        purchased(billing, "passing-" + device);
        Wait.until(() -> TestApp.server.getReceipts().toString().contains("passing-" + device));
        // Three failed tries plus one for the passing purchase; the kept failing purchase is not
        // sent again here.
        assertEquals(uploads + 4, TestApp.server.getRequests(path).size());

        for (RecordedRequest upload : TestApp.server.getRequests(path).subList(uploads, uploads + 4)) {
            // The header uses the manager's own context, while the token's claims below use the
            // test application's.
            assertEquals(device, upload.getHeader("CNC-Device-ID"));
            Claims claims = Jwts.parser()
                    .verifyWith(Keys.hmacShaKeyFor(CNCData.getSigningSecret().getBytes(StandardCharsets.UTF_8)))
                    .build().parseSignedClaims(upload.getHeader("CNC-Auth-Token")).getPayload();
            assertEquals(app.getPackageName(), claims.getIssuer());
            assertEquals(Tools.getDeviceId(app), claims.get("did"));
            // The token is valid for 30000 ms, which is 30 s after it is issued.
            assertEquals(30000, claims.getExpiration().getTime() - claims.getIssuedAt().getTime());
        }
    }
}
