/*
 * Runs subscribe, unsubscribe or plain refresh work as a background task, then tells the one
 * listener registered on the shared instance that subscriptions changed. Each public static entry
 * point builds a SubscriptionTask with its own flag combination and runs it through
 * AsyncTask.THREAD_POOL_EXECUTOR. The task holds the context weakly, calls CNCData login or logout
 * and then refreshWithSync, and returns 0, or -1 if the context was already gone. On completion it
 * notifies only when the result is not -1 and the context is still reachable.
 */
package cz.dornetix.synotliga.tools;

import android.content.Context;

import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;

public class SubscriptionManager {

    /**
     * Only one listener is held; setListener replaces any earlier one without notice.
     */
    private SubscriptionListener listener;

    private volatile static SubscriptionManager instance;

    /**
     * Created lazily on first use; the method lock makes sure only one instance is ever built.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    public interface SubscriptionListener {
        void onSubscriptionChanged();
    }

    static void notifyChanged(SubscriptionManager subscriptionManager) {
        subscriptionManager.notifyListener();
    }

    private static class SubscriptionTask extends AsyncTask<Void, Void, Integer> {
        private final String productId;
        private final boolean subscribe;
        private final boolean unsubscribe;
        /**
         * Weak so a queued or running task does not keep the caller's context alive; if the
         * context is collected first, no work is done.
         */
        private final WeakReference contextRef;

        public SubscriptionTask(String productId, boolean subscribe, boolean unsubscribe, Context context) {
            this.productId = productId;
            this.subscribe = subscribe;
            this.unsubscribe = unsubscribe;
            this.contextRef = new WeakReference(context);
        }


        @Override
        protected Integer doInBackground(Void... voids) {
            return applySubscription(voids);
        }

        /**
         * The flags are applied in order: login, then logout, then a full sync. refreshAll sets
         * neither flag, so only the sync runs, with an empty product id that is never used.
         */
        protected Integer applySubscription(Void... voids) {
            Context context = (Context) contextRef.get();
            if (context != null) {
                if (subscribe) {
                    CNCData.login(this.productId, context);
                }
                if (unsubscribe) {
                    CNCData.logout(this.productId, context);
                }
                CNCData.refreshWithSync(context);
                return 0;
            }
            // -1 marks that the context had been collected, which handleResult uses to skip
            // notification.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * The context is checked again because it may have been collected during the background
         * work. In that case the listener is not notified even though the sync ran.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            if (result != -1) {
                Context context = (Context) contextRef.get();
                if (context != null) {
                    SubscriptionManager.notifyChanged(SubscriptionManager.getInstance());
                }
            }
        }
    }

    public static void refreshAll(Context context) {
        SubscriptionTask task = new SubscriptionTask("", false, false, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void subscribe(String productId, Context context) {
        SubscriptionTask task = new SubscriptionTask(productId, true, false, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void unsubscribe(String productId, Context context) {
        SubscriptionTask task = new SubscriptionTask(productId, false, true, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onSubscriptionChanged();
        }
    }

    public void removeListener(SubscriptionListener listener) {
        // Clears only when the given listener equals the current one, so an old listener
        // unregistering late cannot remove a newer one.
        if (this.listener != null && this.listener.equals(listener)) {
            this.listener = null;
        }
    }

    public void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }
}
