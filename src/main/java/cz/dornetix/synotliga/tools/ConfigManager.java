package cz.dornetix.synotliga.tools;

import android.content.Context;

import cz.dornetix.synotliga.App;

import org.json.JSONObject;

/**
 * The app's remote settings, taken from the app config (subs.json) that DataManager downloads and
 * keeps in settings.
 */
public class ConfigManager {

    private static Context context;
    private static int notificationBell;

    public static void setupRemoteConfig(App app) {
        context = app;
        fetchConfig(null);
    }

    /**
     * Reads the kept config again; a missing or broken config hides the bell. The callback, if
     * any, runs afterwards on the same thread.
     */
    public static void fetchConfig(Runnable callback) {
        try {
            notificationBell = new JSONObject(SettingsManager.getAppConfig(context)).optInt("bell");
        } catch (Exception e) {
            notificationBell = 0;
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * 0 hides the round bell, 1 asks once and then subscribes the round's matches, 2 opens the
     * notification settings.
     */
    public static int getNotificationBell() {
        return notificationBell;
    }
}
