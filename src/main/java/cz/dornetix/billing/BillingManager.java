/*
 * Runs billing as one shared instance: it stores purchase data on the device and reports results
 * to listeners. Purchases that pass through the async hook first upload their receipt to a server.
 * A lifecycle tracker keeps the most recently resumed activity for purchaseProduct, and it opens
 * or closes the billing connection as activities are created and destroyed. The submit hooks use a
 * preferences file that holds each product's last saved data and a per-product sending flag. These
 * stop the same data from being processed twice. Saving clears the flag, updates the preferences
 * and notifies the update listener, the purchase listener and the completion listener in that
 * order.
 */
package cz.dornetix.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cz.dornetix.data.DataManager;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BillingManager extends BillingBase {
    public interface UpdateListener {
        public void onUpdated();
    }

    public interface PurchaseListener {
        public void onSubscriptionChecked(boolean subscribed);
        public void onPurchaseSaved(String productId, String verificationData);
        public void onInAppChecked(boolean inApp);
    }

    public interface HeaderListener {
        public Map getHeaders();
    }

    public interface OnConnectedListener {
        public void onConnected(boolean connected);
    }

    public interface ProductInfoListener {

    }

    /**
     * Completion callback that processPurchase counts, one call per submitted product.
     */
    protected interface CompletionListener {
        public void onComplete();
    }

    /**
     * Listener and activity are held weakly, so a finished screen is not kept alive. Each use
     * checks for a collected referent.
     */
    private WeakReference purchaseListenerRef;
    private WeakReference activityRef;
    /**
     * Volatile because initialize uses double-checked locking.
     */
    private static volatile BillingManager instance;
    /**
     * Static settings that each initialize call overwrites, even when the instance already exists.
     */
    private static String storeId;
    private static UpdateListener updateListener;
    private static HeaderListener headerListener;

    /**
     * The application passed here is used only on first creation; later calls reuse this instance.
     */
    private BillingManager(Application application) {
        super(application);
        // The tracker is registered once here, so activities created before the first initialize
        // are not counted.
        ActivityTracker activityTracker = new ActivityTracker();
        application.registerActivityLifecycleCallbacks(activityTracker);
    }

    public static BillingManager getInstanceForActivity(Activity activity) {
        return getInstance(activity.getApplication(), storeId, updateListener);
    }

    public static BillingManager getInstance(Application application, String storeId, UpdateListener updateListener) {
        return initialize(application, storeId, updateListener, headerListener);
    }

    /**
     * getInstance passes the current static header listener, so only this method replaces it.
     * connect is a no-op when already connected or connecting.
     */
    public static BillingManager initialize(Application application, String storeId, UpdateListener updateListener, HeaderListener headerListener) {
        BillingManager.storeId = storeId;
        BillingManager.updateListener = updateListener;
        BillingManager.headerListener = headerListener;
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(application);
                }
            }
        }
        instance.connect();
        return instance;
    }

    /**
     * Po úspěšném nákupu pošle získaný obsah potvrzení nákupu na server
     * @param purchaseData   Data z nákupu
     * @return 0 při úspěchu, jinak HTTP kód odpovědi, nebo -2 při chybě
     */
    private int uploadReceipt(String purchaseData) {
        // The receipt is sent Base64-encoded from UTF-8 bytes without line breaks, as one
        // multipart form field. The URL path and a header both carry the device id.
        try {
            String url = "https://www.newsportal.example/app_export/mobile_app_purchased/" + Tools.getDeviceId(context) + "/" + storeId + "/store";
            String base64data = Base64.encodeToString(purchaseData.getBytes("UTF-8"), Base64.NO_WRAP);
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("receipt_arr", base64data)
                    .build();
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("CNC-Device-ID", Tools.getDeviceId(context));
            if (headerListener != null) {
                // Entries with a null name or value are skipped. A map holding non-String values
                // fails the cast, and the catch below turns that into -2.
                for (Map.Entry<String, String> entry : ((Map<String,String>)headerListener.getHeaders()).entrySet()) {
                    String headerName = entry.getKey();
                    String headerValue = entry.getValue();
                    if (headerName != null && headerValue != null) {
                        builder.addHeader(headerName, headerValue);
                    }
                }
            }
            Request request = builder.build();
            // Runs synchronously, so this method must run off the main thread, as
            // PurchaseVerifyTask does.
            Response response = FirebasePerfOkHttpClient.execute(DataManager.getClient().newCall(request));
            ResponseBody body = response.body();
            // The body is read in full and discarded before the response is closed.
            if (body != null) {
                body.string();
            }
            response.close();
            return response.isSuccessful() ? 0 : response.code();
        } catch (Exception e) {
            return -2;
        }
    }

    public interface ActivationListener {
    }

    @Override
    protected void onSubscriptionStateChanged(boolean subscribed) {
        super.onSubscriptionStateChanged(subscribed);
        if (purchaseListenerRef != null) {
            PurchaseListener purchaseListener = (PurchaseListener) purchaseListenerRef.get();
            if (purchaseListener != null) {
                purchaseListener.onSubscriptionChecked(subscribed);
            }
        }
    }

    @Override
    protected void onInAppStateChanged(boolean inApp) {
        super.onInAppStateChanged(inApp);
        if (purchaseListenerRef != null) {
            PurchaseListener purchaseListener = (PurchaseListener) purchaseListenerRef.get();
            if (purchaseListener != null) {
                purchaseListener.onInAppChecked(inApp);
            }
        }
    }

    @Override
    protected void savePurchase(String productId, String purchaseData, CompletionListener completionListener) {
        super.savePurchase(productId, purchaseData, completionListener);
        // Stores the data under the product id; submitPurchase compares it with later data.
        // Removing the sending flag allows the product to be submitted again.
        SharedPreferences sharedPref = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(productId, purchaseData);
        editor.remove("sending_" + productId);
        editor.apply();
        if (updateListener != null) {
            updateListener.onUpdated();
        }
        if (purchaseListenerRef != null) {
            PurchaseListener purchaseListener = (PurchaseListener) purchaseListenerRef.get();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseSaved(productId, purchaseData);
            }
        }
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    /**
     * Clears both the saved purchase data and any sending flags, so every purchase will be
     * submitted again.
     */
    public void clearPurchases() {
        SharedPreferences sharedPref = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
        sharedPref.edit().clear().apply();
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListenerRef = new WeakReference(purchaseListener);
    }

    /**
     * Uses the most recently resumed activity; without one, or if the alive check fails, nothing
     * is launched.
     */
    public void purchaseProduct(String productId) {
        if (activityRef != null) {
            Activity activity = (Activity) activityRef.get();
            if (Tools.isActivityAlive(activity)) {
                launchProduct(productId, activity);
            }
        }
    }

    public void restorePurchases() {
        restorePurchases(false);
    }

    /**
     * Saves locally without uploading. Data that matches what is saved, or that is still being
     * sent, completes at once, so the count in processPurchase still advances.
     */
    @Override
    protected void submitPurchase(String productTag, String purchaseData, CompletionListener completionListener) {
        super.submitPurchase(productTag, purchaseData, completionListener);
        SharedPreferences sharedPref = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
        String savedPurchase = sharedPref.getString(productTag, "");
        boolean sending = sharedPref.getBoolean("sending_" + productTag, false);
        if (!savedPurchase.equals(purchaseData) && !sending) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // The flag is written before saving, and savePurchase removes it again.
            editor.putBoolean("sending_" + productTag, true);
            editor.apply();
            savePurchase(productTag, purchaseData, completionListener);
        } else if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    @Override
    protected void submitPurchaseAsync(String productId, String purchaseData, CompletionListener completionListener) {
        super.submitPurchaseAsync(productId, purchaseData, completionListener);
        SharedPreferences sharedPref = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
        String savedPurchase = sharedPref.getString(productId, "");
        boolean sending = sharedPref.getBoolean("sending_" + productId, false);
        // Same duplicate check as submitPurchase, but the receipt is uploaded in a background task
        // before it is saved.
        if (!savedPurchase.equals(purchaseData) && !sending) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("sending_" + productId, true);
            editor.apply();
            PurchaseVerifyTask task = new PurchaseVerifyTask(productId, purchaseData, completionListener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    /**
     * Uploads one product's receipt in the background, then saves it locally and completes the
     * listener.
     */
    private class PurchaseVerifyTask extends AsyncTask<Void, Void, Integer> {
        private final String productId;
        private final String purchaseData;
        private final CompletionListener completionListener;

        public PurchaseVerifyTask(String productId, String purchaseData, CompletionListener completionListener) {
            this.productId = productId;
            this.purchaseData = purchaseData;
            this.completionListener = completionListener;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Tries up to three times and stops at the first 0: a 500 and then a success make two
            // tries and return 0. Three failures return the last code.
            int ret = -2;
            int count = 0;
            // až tři pokusy o odeslání potvrzení nákupu
            while (ret != 0 && count < 3) {
                ret = uploadReceipt(purchaseData);
                count++;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            // Saves whatever code the upload attempts returned, which also clears the sending
            // flag.
            savePurchase(productId, purchaseData, completionListener);
        }
    }

    /**
     * Counts live activities to tie the billing connection to the app's visible lifetime.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int activityReferences = 0;
        private int started = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every activity creation tries to connect, which brings a dropped connection back.
            activityReferences++;
            connect();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // purchaseProduct launches flows from the activity stored here.
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityReferences--;
            // Disconnects when the last created activity is destroyed; the next creation
            // reconnects.
            if (activityReferences <= 0) {
                disconnect();
            }
        }
    }
}
