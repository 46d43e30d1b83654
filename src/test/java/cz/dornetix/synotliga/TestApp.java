package cz.dornetix.synotliga;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;

import cz.dornetix.standin.StandInServer;

import java.io.File;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as the tests run it: the device is online (Wi-Fi) and has an Android ID, and the stand-in
 * server, started once per test JVM, answers the app's hosts before App.onCreate makes its first
 * calls.
 */
public class TestApp extends App {

    /**
     * Static, so it outlives each test's application. The first onCreate starts it, and later ones
     * reuse it.
     */
    public static StandInServer server;

    @Override
    public void onCreate() {
        // A non-null server means an earlier test already ran in this JVM.
        if (server != null) {
            // the previous test's live-score sockets would keep their slots in the shared HTTP
            // client's request limit
            App.getSocketManager().closeAll();
        } else {
            try {
                server = new StandInServer(new File("stubs/data"));
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Both are set before super.onCreate, so the app's first calls see a Wi-Fi network and an
        // Android ID.
        setOnline(true);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }

    /**
     * The active network info is set first and cleared last. This way getActiveNetwork() still
     * names the network when the capabilities are attached to it.
     */
    public void setOnline(boolean online) {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        // Offline leaves the capabilities empty: no transport, no INTERNET, no VALIDATED.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }
}
