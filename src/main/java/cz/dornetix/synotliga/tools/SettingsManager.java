/*
 * Static accessors for the app's settings, all stored in the private SharedPreferences file liga_2
 * under short keys. Most getters and setters pair with one typed private helper. Writes go through
 * apply, which updates memory at once and writes to disk in the background. A null string or array
 * removes its key, so the getter falls back to its default, and lists are stored as comma-joined
 * strings.
 */
package cz.dornetix.synotliga.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class SettingsManager {

    public static void setVideoQuality(int value, Context context) {
        saveInt("3", value, context);
    }

    public static int getVideoQuality(Context context) {
        return getInt("3", 0, context);
    }

    public static void setLongSetting4(long value, Context context) {
        saveLong("4", value, context);
    }

    public static long getLongSetting4(Context context) {
        return getLong("4", 0, context);
    }

    public static void setPushToken(String value, Context context) {
        saveString("0", value, context);
    }

    public static String getPushToken(Context context) {
        return getString("0", null, context);
    }

    public static void setStringSetting2(String value, Context context) {
        saveString("2", value, context);
    }

    public static String getStringSetting2(Context context) {
        return getString("2", null, context);
    }

    /**
     * Writes each id followed by a comma, so the ids 3 and 7 become "3,7," and an empty list
     * becomes the empty string. A null list removes the key. Every element must be an Integer, or
     * the cast throws.
     */
    public static void saveFavoriteTeamIds(ArrayList teamIds, Context context) {
        if (teamIds != null) {
            StringBuilder sb = new StringBuilder();
            for (Object item : teamIds) {
                sb.append((int)(Integer)item);
                sb.append(",");
            }
            saveString("b2", sb.toString(), context);
        } else {
            saveString("b2", null, context);
        }
    }

    /**
     * Splitting "3,7," yields 3 and 7, since split drops trailing empty parts. The isEmpty check
     * covers a stored empty string, which splits to one empty element. Parts that fail to parse
     * are skipped, and a missing key gives an empty list, never null.
     */
    public static ArrayList getFavoriteTeamIds(Context context) {
        String stringList = getString("b2", null, context);
        ArrayList result = new ArrayList();
        if (stringList != null) {
            for (String item : stringList.split(",")) {
                if (!item.isEmpty()) {
                    try {
                        result.add(Integer.parseInt(item));
                    } catch (Exception ignore) {}
                }
            }
        }
        return result;
    }

    /**
     * When the int stored under b is positive, overwrites the favorites with an empty list, which
     * is saved as the empty string. The value of b only sets the new list's initial capacity.
     */
    public static void resetFavoriteTeamIds(Context context) {
        int b = getInt("b", 0, context);
        if (b > 0) {
            saveFavoriteTeamIds(new ArrayList(b), context);
        }
    }

    public static void setLongSetting8(long value, Context context) {
        saveLong("8", value, context);
    }

    public static long getLongSetting8(Context context) {
        return getLong("8", 0, context);
    }

    /**
     * Copies the Vector into a String array and stores it comma-joined; a null Vector removes the
     * key. Reading it back correctly requires that no topic contains a comma.
     */
    public static void saveNotificationTopics(Vector topics, Context context) {
        if (topics != null) {
            saveStringArray("n", (String[]) topics.toArray(new String[topics.size()]), context);
        } else {
            saveStringArray("n", null, context);
        }
    }

    /**
     * Always returns a fresh Vector, empty when the key is missing, so callers need no null check.
     */
    public static Vector getNotificationTopics(Context context) {
        Vector result = new Vector();
        String[] topics = getStringArray("n", null, context);
        if (topics != null) {
            Collections.addAll(result, topics);
        }
        return result;
    }

    public static void setPushTokenRegistered(boolean value, Context context) {
        saveBoolean("01", value, context);
    }

    public static boolean isPushTokenRegistered(Context context) {
        return getBoolean("01", false, context);
    }

    public static boolean isNotificationsEnabled(Context context) {
        return getBoolean("02", true, context);
    }

    public static void setOpenArticlesInApp(boolean value, Context context) {
        saveBoolean("a", value, context);
    }

    public static boolean isOpenArticlesInApp(Context context) {
        return getBoolean("a", false, context);
    }

    public static void setDeveloperMode(boolean value, Context context) {
        saveBoolean("d", value, context);
    }

    public static boolean isDeveloperMode(Context context) {
        return getBoolean("d", false, context);
    }

    public static void setAutoplay(boolean value, Context context) {
        saveBoolean("c", value, context);
    }

    public static boolean isAutoplay(Context context) {
        return getBoolean("c", true, context);
    }

    public static void setIntSetting5(int value, Context context) {
        saveInt("5", value, context);
    }

    public static int getIntSetting5(Context context) {
        return getInt("5", 0, context);
    }

    public static void setAppTheme(int value, Context context) {
        saveInt("6", value, context);
    }
    public static void setPinHintShown(boolean value, Context context) {
        saveBoolean("h0", value, context);
    }

    public static boolean isPinHintShown(Context context) {
        return getBoolean("h0", false, context);
    }

    public static boolean isOpenInAppAsked(Context context) {
        return getBoolean("00", false, context);
    }

    public static void setOpenInAppAsked(boolean value, Context context) {
        saveBoolean("00", value, context);
    }

    public static int getAppTheme(Context context) {
        return getInt("6", 0, context);
    }

    public static void setAppConfig(String value, Context context) {
        saveString("s", value, context);
    }

    public static String getAppConfig(Context context) {
        return getString("s", null, context);
    }

    public static void setIntSetting7(int value, Context context) {
        saveInt("7", value, context);
    }

    public static int getIntSetting7(Context context) {
        return getInt("7", 0, context);
    }

    /**
     * A hint is pending when its bit is clear, so passing true clears the bit and passing false
     * sets it. Example: with stored flags 0, setBellHintPending(4, false) stores 4, after which
     * isBellHintPending(4) is false while isBellHintPending(2) stays true.
     */
    public static void setBellHintPending(int flag, boolean value, Context context) {
        int flags = getInt("bs", 0, context);
        if (value) {
            flags = flags & (~flag);
        } else {
            flags = flags | flag;
        }
        saveInt("bs", flags, context);
    }

    /**
     * Every bit starts clear, so each hint counts as pending until it is marked otherwise.
     */
    public static boolean isBellHintPending(int flag, Context context) {
        int flags = getInt("bs", 0, context);
        return (flags & flag) == 0;
    }

    /**
     * Each helper opens the same liga_2 file. apply updates the in-memory values before returning,
     * so a read right after a write already sees the new value.
     */
    private static void saveInt(String key, int value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit();
        prefs.putInt(key, value);
        prefs.apply();
    }

    private static int getInt(String key, int def, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE);
        return prefs.getInt(key, def);
    }

    private static void saveLong(String key, long value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit();
        prefs.putLong(key, value);
        prefs.apply();
    }

    private static long getLong(String key, long def, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE);
        return prefs.getLong(key, def);
    }

    private static void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key, value);
        prefs.apply();
    }

    private static boolean getBoolean(String key, boolean def, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    /**
     * Null removes the key rather than storing null, so getString then returns the caller's
     * default.
     */
    private static void saveString(String key, String value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit();
        if (value == null) {
            prefs.remove(key);
        } else {
            prefs.putString(key, value);
        }
        prefs.apply();
    }

    private static String getString(String key, String def, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    /**
     * Joins with commas and no trailing separator, so a and b become "a,b". An empty array stores
     * the empty string, which getStringArray reads back as an empty array.
     */
    private static void saveStringArray(String key, String[] value, Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE).edit();
        if (value == null) {
            prefs.remove(key);
        } else {
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                if (i != 0) {
                    values.append(",");
                }
                values.append(value[i]);
            }
            prefs.putString(key, values.toString());
        }
        prefs.apply();
    }

    /**
     * A missing key returns def; otherwise the value is split on commas. Split drops trailing
     * empty parts, so a last element that is an empty string does not come back.
     */
    private static String[] getStringArray(String key, String[] def, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liga_2", Context.MODE_PRIVATE);
        String stringValue = prefs.getString(key, null);
        if (stringValue != null) {
            // An empty stored string is an empty array, not a single empty element.
            return stringValue.isEmpty() ? new String[0] : stringValue.split(",");
        }
        return def;
    }

    public interface Badge {
    }
}
