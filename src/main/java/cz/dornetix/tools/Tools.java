package cz.dornetix.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.io.Closeable;
import java.util.UUID;

/**
 * Static helpers shared by the apps: screen and inset sizes, device id, network state, activity
 * checks and opening links, stores and other apps.
 */
public class Tools {

    /**
     * A random id made on first use and kept in preferences, so it stays the same for this
     * installation.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("cnc", Context.MODE_PRIVATE);
        String id = pref.getString("cnc_did", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("cnc_did", id).apply();
        }
        return id;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension("status_bar_height", context);
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension("navigation_bar_height", context);
    }

    private static int getSystemDimension(String name, Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The cutout is read from the window's insets, so the window must be attached.
     */
    public static boolean hasNotch(Activity activity) {
        return getNotchHeight(activity) > 0;
    }

    public static int getNotchHeight(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * Narrow screens get the short league names.
     */
    public static boolean useShortNames(Context context) {
        return getScreenWidthDp(context) < 360;
    }

    public static boolean isOnline(Context context) {
        return NetworkMonitor.isOnline(context);
    }

    /**
     * 0 offline, 2 to 4 a mobile network by its speed (2G, 3G, 4G and faster), 127 Wi-Fi and 128
     * Ethernet; 3 and more is good enough for larger downloads.
     */
    public static int getConnectionQuality(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
        if (caps == null || !isOnline(context)) {
            return 0;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return 128;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 127;
        }
        int kbps = caps.getLinkDownstreamBandwidthKbps();
        if (kbps < 400) {
            return 2;
        }
        return kbps < 5000 ? 3 : 4;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openUri(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // no app to open it
        }
    }

    public static void openInBrowser(String url, Context context) {
        openUri(Uri.parse(url), context);
    }

    /**
     * The store app when there is one, the store's web page otherwise.
     */
    public static void openStorePage(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openInBrowser("https://play.google.com/store/apps/details?id=" + packageName, context);
        }
    }

    /**
     * The app has no branding screen of its own, so a full-screen brand banner shows nothing.
     */
    public static void showBrandingScreen(Context context) {
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Closes a stream or response left open by a failure; a second failure while closing is
     * ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
