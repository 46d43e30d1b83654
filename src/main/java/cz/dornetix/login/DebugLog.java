/*
 * Switchable logging: messages go to the Android log under tag CNCLogin only while enabled.
 */
package cz.dornetix.login;

import android.util.Log;

abstract class DebugLog {
    public static boolean enabled;

    public static void setEnabled(boolean enabled){
        DebugLog.enabled = enabled;
    }

    public static void log(String text){
        if (enabled) {
            Log.i("CNCLogin", text);
        }
    }
}
