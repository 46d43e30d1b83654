/*
 * Connects to the Play Billing library, launches subscription purchases and gathers purchases,
 * handing each one to subclass hooks. A connection is made once and reused; methods that need it
 * either run at once or first call connectAndThen and continue from its callback. Purchases arrive
 * in two ways: from the purchase-update callback, or from restorePurchases, which queries
 * subscriptions and then one-time products into one shared list. Each paid purchase goes through
 * submitPurchase or submitPurchaseAsync per product, is acknowledged, and is counted with an
 * AtomicInteger. When the count reaches the size of the batch, the subclass is told the new state.
 */
package cz.dornetix.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Registers itself as the billing client's purchase listener, so onPurchasesUpdated receives every
 * purchase flow's result. The empty protected hooks below are the points where a subclass reacts.
 */
abstract class BillingBase implements PurchasesUpdatedListener {

    /**
     * Replaced on each new connection and set to null by disconnect; every query method checks it
     * for null first.
     */
    private BillingClient billingClient;
    /**
     * True from startConnection until either setup callback runs. It stops a second client from
     * being built while one is still connecting.
     */
    private boolean connecting = false;
    protected final Context context;

    /**
     * Keeps the application context rather than an activity, so the long-lived client does not
     * hold an activity. It starts connecting straight away.
     */
    public BillingBase(Application application) {
        context = application.getApplicationContext();
        connect();
    }

    protected void onSubscriptionStateChanged(boolean subscribed) {}

    protected void onInAppStateChanged(boolean inApp) {}

    protected void savePurchase(String productId, String purchaseData, BillingManager.CompletionListener completionListener) {}

    /**
     * Returns true when the purchase's original JSON contains an autoRenewing key; the key's value
     * is not read. JSON that fails to parse gives false.
     */
    protected boolean hasAutoRenew(Purchase purchase) {
        try {
            JSONObject json;
            json = new JSONObject(purchase.getOriginalJson());
            String value = json.has("autoRenewing") ? "autoRenewing" : null;
            return (value != null);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isConnected() {
        return (billingClient != null && billingClient.isReady());
    }

    public void connect() {
        connectAndThen(null);
    }

    /**
     * Does nothing when already connected or connecting, and then the listener is never called.
     * Callers therefore check isConnected first and only use this method for the not-connected
     * case.
     */
    public void connectAndThen(BillingManager.OnConnectedListener listener) {
        if (!isConnected() && !connecting) {
            connecting = true;
            // Ends and drops a client that exists but is not ready before building its
            // replacement.
            if (billingClient != null) {
                disconnect();
            }
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Cleared before the result code is checked, so a failed setup still allows a
                    // later retry. With a non-OK code the listener is not called.
                    connecting = false;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (billingClient.isReady()) {
                            // A fresh connection at once re-reads owned purchases, with false as
                            // the fallback state when the client is gone.
                            queryPurchasedSubs(false);
                        }
                        // The listener is posted rather than called directly, so it runs after
                        // this setup callback returns, on the looper of the thread running the
                        // callback.
                        Handler handler = new Handler();
                        handler.post(() -> {
                            if (listener != null) {
                                listener.onConnected(isConnected());
                            }
                        });
                    }
                }
                // A lost service connection reports false to the waiting listener. The client is
                // kept, so the next connect finds it not ready and replaces it.
                @Override
                public void onBillingServiceDisconnected() {
                    connecting = false;
                    Handler handler = new Handler();
                    handler.post(() -> {
                        if (listener != null) {
                            listener.onConnected(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Exceptions from endConnection are ignored, so the client reference is always cleared
     * afterwards.
     */
    public void disconnect() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {}
        billingClient = null;
    }

    /**
     * Always queries the product as a subscription type. If a connection is already in progress,
     * the request is dropped rather than queued.
     */
    protected void launchProduct(String productId, Activity activity) {
        if (isConnected()) {
            querySkuAndLaunch(productId, BillingClient.SkuType.SUBS, activity);
        } else if (!connecting) {
            connectAndThen(connected -> launchSubscription(productId, activity, connected));
        }
    }

    /**
     * Reports the passed flag as the in-app state first, then sends the real result through
     * onSubscriptionStateChanged when the purchase queries finish.
     */
    protected void restorePurchases(boolean subscribed) {
        onInAppStateChanged(subscribed);
        if (isConnected()) {
            queryPurchasedSubs(subscribed);
        } else {
            connectAndThen(connected -> restoreSubscriptions(subscribed, connected));
        }
    }

    /**
     * Zpracuje zaplacený nákup; po odeslání všech jeho produktů zavolá completionListener.
     * @param purchase              Získaný nákup
     * @param completionListener    Volá se po zpracování všech produktů nákupu
     */
    public void processPurchase(Purchase purchase, BillingManager.CompletionListener completionListener) {
        // Pending and other non-purchased states are skipped, and then completionListener is never
        // called.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (hasAutoRenew(purchase)) {
                // Each product id of the purchase is submitted once. Every callback raises the
                // shared counter, and the listener fires when the counter reaches the list size;
                // with two products it fires after the second callback. An empty product list
                // never fires it.
                ArrayList<String> productIds = purchase.getSkus();
                AtomicInteger finished = new AtomicInteger();
                for (String productId : productIds) {
                    submitPurchaseAsync(productId, purchase.getOriginalJson(), () -> {
                        handleAsyncPurchaseDone(purchase, finished, productIds, completionListener);
                    });
                }
            } else {
                // Same counting as above, but through the synchronous submit hook.
                ArrayList<String> productIds = purchase.getSkus();
                AtomicInteger finished = new AtomicInteger();
                for (String productId : productIds) {
                    submitPurchase(productId, purchase.getOriginalJson(), () -> {
                        handlePurchaseDone(purchase, finished, productIds, completionListener);
                    });
                }
            }
        }
    }

    /**
     * Handles the result of a purchase flow. Only an OK code with a non-empty list is processed;
     * other codes change nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (!purchases.isEmpty()) {
                onInAppStateChanged(true);
                // One counter for the whole batch: with three purchases, finishInAppRestore
                // reports true after the third purchase completes. A purchase that is not in the
                // PURCHASED state never calls back, so then the count stays below the size.
                AtomicInteger finished = new AtomicInteger();
                for (Purchase purchase : purchases) {
                    processPurchase(purchase, () -> {
                        finishInAppRestore(finished, purchases);
                    });
                }
            }
        } else {
            responseCode = billingResult.getResponseCode();
        }
    }

    /**
     * Looks up the details of one product asynchronously; the billing flow is launched from the
     * query callback.
     */
    private void querySkuAndLaunch(String productId, String skusType, Activity activity) {
        if (billingClient != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(Collections.singletonList(productId));
            params.setType(skusType);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        launchBillingFlow(productId, activity, skusType, billingResult, skuDetailsList);
                    }
            );
        }
    }

    /**
     * Starts a two-step query, subscriptions and then one-time products. Without a client, it
     * reports the passed flag as the subscription state at once.
     */
    private void queryPurchasedSubs(boolean subscribed) {
        if (billingClient == null) {
            onSubscriptionStateChanged(subscribed);
            return;
        }
        // Shared by both query callbacks, which append to it in turn before it is processed.
        ArrayList<Purchase> purchasesList = new ArrayList<>();
        // Built on the calling thread, so the final state reports are posted back to that thread's
        // looper.
        Handler handler = new Handler();
        QueryPurchasesParams querySubscriptions = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();
        billingClient.queryPurchasesAsync(querySubscriptions, (subscriptionResult, subscriptionPurchases) -> {
            queryInAppPurchases(purchasesList, handler, subscribed, subscriptionResult, subscriptionPurchases);
        });
    }

    /**
     * Requests acknowledgement only for purchases not yet acknowledged, connecting first when
     * needed. Nothing happens while a connection is still being set up.
     */
    private void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            if (isConnected()) {
                acknowledgePurchase(purchase);
            } else if (!connecting) {
                connectAndThen(connected -> {
                    acknowledgeIfRequested(purchase, connected);
                });
            }
        }
    }

    /**
     * The acknowledgement result is read but not acted on. isAcknowledged reflects the Purchase
     * object as it was received.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged() && billingClient != null) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, (BillingResult result) -> {  result.getResponseCode(); });
        }
    }


    /**
     * Hooks a subclass overrides to store a product's purchase data. They must call the listener
     * for processPurchase's counting to complete.
     */
    protected void submitPurchase(String productId, String purchaseData, BillingManager.CompletionListener completionListener) {
        // do nothing
    }

    protected void submitPurchaseAsync(String productId, String purchaseData, BillingManager.CompletionListener completionListener) {
        // do nothing
    }

    /**
     * Launches the flow only for the details entry whose SKU equals the requested id; a null list
     * or no match launches nothing.
     */
    private void launchBillingFlow(String productId, Activity activity, String skusType, BillingResult skusResult, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            SkuDetails selectedSku = null;
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                if (sku.equals(productId)) {
                    selectedSku = skuDetails;
                    break;
                }
            }
            if (selectedSku != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSku)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams)
                        .getResponseCode();
            }
        }
    }

    private void launchSubscription(String productId, Activity activity, boolean connected) {
        if (connected) {
            querySkuAndLaunch(productId, BillingClient.SkuType.SUBS, activity);
        }
    }

    private void restoreSubscriptions(boolean subscribed, boolean connected) {
        if (connected) {
            queryPurchasedSubs(subscribed);
        }
    }

    private void acknowledgeIfRequested(Purchase purchase, boolean connected) {
        if (connected) {
            acknowledgePurchase(purchase);
        }
    }

    private void relaySubscriptionState(boolean subscribed) {
        onSubscriptionStateChanged(subscribed);
    }

    /**
     * Runs once per processed purchase. With a list of four, the fourth call posts the
     * subscription state to the handler.
     */
    private void postWhenAllDone(AtomicInteger finished, ArrayList<Purchase> purchasesList, Handler handler, boolean subscribed) {
        if (finished.incrementAndGet() >= purchasesList.size()) {
            handler.post(() -> relaySubscriptionState(subscribed));
        }
    }

    private void relayInAppState(boolean subscribed) {
        onSubscriptionStateChanged(subscribed);
    }

    /**
     * Appends one-time purchases only on an OK result, so a failed query contributes nothing. If
     * neither query returned a purchase, the passed flag is posted instead.
     */
    private void processInAppQuery(ArrayList<Purchase> purchasesList, Handler handler, boolean subscribed, BillingResult inAppResult, List<Purchase> inAppPurchases) {
        if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchasesList.addAll(inAppPurchases);
        }
        if (!purchasesList.isEmpty()) {
            AtomicInteger finished = new AtomicInteger();
            for (Purchase purchase : purchasesList) {
                processPurchase(purchase, () -> postWhenAllDone(finished, purchasesList, handler, subscribed));
            }
        } else {
            handler.post(() -> relayInAppState(subscribed));
        }
    }

    /**
     * Subscriptions are added only on an OK result, and the one-time product query is started
     * either way. That query uses billingClient directly, so it must still be set when this
     * callback runs.
     */
    private void queryInAppPurchases(ArrayList<Purchase> purchasesList, Handler handler, boolean subscribed, BillingResult subscriptionResult, List<Purchase> subscriptionPurchases) {
        if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchasesList.addAll(subscriptionPurchases);
        }
        QueryPurchasesParams queryPurchases = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchases, (inAppResult, inAppPurchases) -> {
            processInAppQuery(purchasesList, handler, subscribed, inAppResult, inAppPurchases);
        });
    }

    /**
     * Requests acknowledgement for each product callback, before counting toward the purchase's
     * completion.
     */
    private void handleAsyncPurchaseDone(Purchase purchase, AtomicInteger finished, ArrayList<String> productIds, BillingManager.CompletionListener completionListener) {
        handlePurchase(purchase);
        if (finished.incrementAndGet() >= productIds.size()) {
            if (completionListener != null) {
                completionListener.onComplete();
            }
        }
    }

    private void handlePurchaseDone(Purchase purchase, AtomicInteger finished, ArrayList<String> productIds, BillingManager.CompletionListener completionListener) {
        handlePurchase(purchase);
        if (finished.incrementAndGet() >= productIds.size()) {
            if (completionListener != null) {
                completionListener.onComplete();
            }
        }
    }

    /**
     * Ends a purchase-update batch by reporting true as the subscription state once every purchase
     * has completed.
     */
    private void finishInAppRestore(AtomicInteger finished, List<Purchase> purchases) {
        if (finished.incrementAndGet() >= purchases.size()) {
            onSubscriptionStateChanged(true);
        }
    }
}
