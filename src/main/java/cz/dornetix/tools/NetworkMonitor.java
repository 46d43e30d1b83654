/*
 * Tracks whether the device has a validated internet connection and tells registered listeners on
 * the main thread when that changes. A single instance lives for the process. While no listener is
 * registered, isNetworkOnline asks ConnectivityManager on each call. Once the first listener is
 * added, a default-network callback keeps the cached connected flag current. Listeners are held
 * through weak references that are pruned once collected, and the callback is unregistered when
 * the last one is removed.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    private static volatile NetworkMonitor instance;
    /**
     * Application context, so the singleton never holds on to an activity.
     */
    private final Context appContext;
    private final ConnectivityManager connectivityManager;
    /**
     * Weak references let a listener be collected without calling removeListener, so callers must
     * keep their own strong reference or notifications stop once it is collected.
     */
    private final List<WeakReference<Listener>> listeners = new ArrayList<>();
    private final Object lock = new Object();
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Cached result of the last refresh or callback; isNetworkOnline returns it only while the
     * callback is registered.
     */
    private boolean connected = false;
    private boolean callbackRegistered = false;

    public interface Listener {
        void onStateChanged(boolean isConnected);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance,
     * whatever context they pass.
     */
    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Static shortcut used by DataUtil; creates the monitor on first use.
     */
    public static boolean isOnline(Context context) {
        return getInstance(context).isNetworkOnline();
    }

    /**
     * Requires both INTERNET and VALIDATED. A network that offers internet but has not passed the
     * system's connectivity check, such as one behind a captive portal, counts as offline.
     */
    public static boolean checkOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps =
                cm.getNetworkCapabilities(network);

        return caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Jednotný asynchronní dispatch
     */
    private void notifyListener(Listener listener, boolean isConnected) {
        // Each call posts to the main looper, so listeners always run on the UI thread after the
        // current call returns, never inline.
        new Handler(Looper.getMainLooper()).post(() -> {
            // listener may be null when its weak reference was cleared before dispatch.
            if (listener != null) {
                listener.onStateChanged(isConnected);
            }
        });
    }

    private NetworkMonitor(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the initial flag, so addListener has a state to report before any callback fires.
        refreshState();
    }

    private void registerCallback() {
        if (callbackRegistered) {
            return;
        }

        // Without a callback the flag is not kept up to date, so it is read afresh here.
        refreshState();
        networkCallback = createCallback();
        // From here on isNetworkOnline returns the cached flag that this callback maintains for
        // the system's default network.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        callbackRegistered = true;
    }

    /**
     * Counts only references whose target is still alive. The lock is reentrant, so addListener
     * and removeListener can call this while already holding it.
     */
    private int countListeners() {
        int count = 0;
        synchronized (lock) {
            for (WeakReference<Listener> ref : listeners) {
                if (ref.get() != null) count++;
            }
        }
        return count;
    }

    private void unregisterCallback() {
        if (!callbackRegistered || networkCallback == null) return;

        // An IllegalArgumentException means the callback was not registered; the flags are then
        // left as they were.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            callbackRegistered = false;
            networkCallback = null;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Copies the list under the lock and notifies outside it, so a listener that adds or removes
     * itself cannot disturb the iteration.
     */
    private void dispatchState(boolean state) {
        List<WeakReference<Listener>> snapshot;
        synchronized (lock) {
            pruneListeners();
            snapshot = new ArrayList<>(listeners);
        }

        for (WeakReference<Listener> ref : snapshot) {
            notifyListener(ref.get(), state);
        }
    }

    /**
     * Vrací TRUE pokud je aktuálně dostupný validovaný internet.
     */
    public boolean isNetworkOnline() {
        // Without a callback the cached flag may be stale, so each call asks the system; with one,
        // the flag kept by the callback is returned without a system call.
        if (!callbackRegistered) {
            return checkOnline(appContext);
        } else {
            return connected;
        }
    }

    /**
     * TRUE pokud je aktuálně validovaná síť
     */
    private boolean isConnected() {
        return connected;
    }

    /**
     * Interní aktualizace stavu
     */
    private void setConnected(boolean value) {
        this.connected = value;
    }

    /**
     * Načte stav jednou a uloží ho
     */
    private void refreshState() {
        // Same test as checkOnline, but the result is stored in connected instead of returned.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            connected = false;
            return;
        }

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        connected = caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Registrace listeneru.
     */
    public void addListener(Listener listener) {
        // Null is ignored, so the list never stores a reference to nothing.
        if (listener == null) return;

        boolean shouldRegister = false;
        synchronized (lock) {
            pruneListeners();

            // nepřidáváme listener, který už je registrován
            boolean alreadyAdded = false;
            // Compared by identity, so adding the same object twice keeps one entry.
            for (WeakReference<Listener> ref : listeners) {
                if (ref.get() == listener) {
                    alreadyAdded = true;
                    break;
                }
            }

            if (!alreadyAdded) {
                listeners.add(new WeakReference<>(listener));
            }

            // NetworkCallback registrujeme až s prvním listenerem
            int count = countListeners();
            // True only when the first live listener arrives; later additions find the callback
            // already registered.
            shouldRegister = !callbackRegistered && count > 0;
            if (shouldRegister) {
                registerCallback();
            }
        }

        // Every call, including a duplicate add, posts the current state once, so a new listener
        // learns the state without waiting for a change.
        notifyListener(listener, connected);
    }

    /**
     * Odstranění listeneru.
     */
    public void removeListener(Listener listener) {
        if (listener == null) return;

        boolean shouldUnregister;
        synchronized (lock) {
            // Also drops collected references, so the count reflects only live listeners; at zero,
            // the system callback is released.
            listeners.removeIf(ref -> ref.get() == null || ref.get() == listener);
            int count = countListeners();
            shouldUnregister = callbackRegistered && count == 0;
            if (shouldUnregister) {
                unregisterCallback();
            }
        }
    }

    private void pruneListeners() {
        listeners.removeIf(ref -> ref.get() == null);
    }

    /**
     * Modern NetworkCallback s přesnou detekcí "internet + validated".
     */
    private ConnectivityManager.NetworkCallback createCallback() {
        // Each handler changes connected only on a transition and dispatches only then, so
        // listeners hear true or false once per change rather than once per system event.
        return new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                NetworkCapabilities caps =
                        connectivityManager.getNetworkCapabilities(network);

                boolean ok = caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                // onAvailable only ever switches to online; going offline is left to
                // onCapabilitiesChanged and onLost.
                if (ok && !isConnected()) {
                    setConnected(true);
                    dispatchState(true);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities caps) {
                super.onCapabilitiesChanged(network, caps);

                boolean ok =
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                if (ok && !isConnected()) {
                    setConnected(true);
                    dispatchState(true);
                } else if (!ok && isConnected()) {
                    // možná jiná síť stále drží internet
                    // zkontrolujeme globálně, jestli "jsme online"
                    refreshState();
                    // refreshState rechecks the active network, and offline is sent only if it too
                    // lacks validated internet.
                    if (!isConnected()) {
                        dispatchState(false);
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);

                // The flag is captured before refreshState overwrites it, so the comparison below
                // detects a change in either direction.
                boolean wasOnline = isConnected();

                // jiná síť stále drží internet?
                refreshState();

                if (wasOnline && !isConnected()) {
                    dispatchState(false);
                } else if (!wasOnline && isConnected()) {
                    // Covers the case where the flag was false but the active network after the
                    // loss has validated internet.
                    dispatchState(true);
                }
            }
        };
    }

}
