/*
 * Reports connectivity changes to a single listener through the CONNECTIVITY_ACTION broadcast. It
 * counts a network as online when it is connected or connecting, with no validation check.
 * register stores the listener and registers on the application context. unregister clears the
 * listener and undoes the registration only if register ran.
 */
package cz.dornetix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@Deprecated
public class NetworkStateReceiver extends BroadcastReceiver {

    private Listener listener;
    private boolean registered = false;

    public interface Listener {
        void onStateChanged(boolean isOnline);
    }

    public void register(Context context, Listener listener) {
        try {
            registered = true; // Nastavení, že byl registrován manuálně -> je možné ho unregistrovat
            setListener(listener);
            context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Nastaví listener (přepíše předchozí)
     */
    public void setListener(Listener listener) {
        // Only one listener is kept; a later call replaces it.
        this.listener = listener;
    }

    public void unregister(Context context) {
        try {
            setListener(null);
            if (registered) context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The sticky broadcast delivered at registration is skipped, so the listener hears only
        // later changes, not the state at the moment of registering.
        if (isInitialStickyBroadcast() || cm == null || listener == null) {
            return;
        }

        NetworkInfo active = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // offline.
        listener.onStateChanged(active != null && active.isConnectedOrConnecting());
    }

}
