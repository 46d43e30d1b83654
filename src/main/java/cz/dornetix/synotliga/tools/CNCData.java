package cz.dornetix.synotliga.tools;

import android.content.Context;

import cz.dornetix.tools.HttpClient;
import cz.dornetix.tools.Tools;

import java.util.Map;
import java.util.Vector;

import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This app's calls to the publisher's backend: the subscription of the device or of the logged-in
 * user, push token registration and match topics. The calls block, so they run off the main
 * thread; they return 0 on success, the HTTP status or -2 otherwise.
 */
public class CNCData extends cz.dornetix.tools.CNCData {

    private static final String BACKEND_URL = "https://www.newsportal.example/app_export/";
    private static final String STORE_ID = "sport_liga";

    /**
     * The state the backend reported at the last refresh; false until it says otherwise.
     */
    public static boolean isActive(Context context) {
        return context.getSharedPreferences("cnc", Context.MODE_PRIVATE).getBoolean("cnc_act", false);
    }

    /**
     * Links the device's subscription to the user's e-mail.
     */
    public static int login(String email, Context context) {
        return post("mobile_app_login", "", "email", email, context);
    }

    public static int logout(String email, Context context) {
        return post("mobile_app_logout", "", "email", email, context);
    }

    /**
     * Asks the backend for the subscription state and keeps it; a failed call keeps the last one.
     */
    public static int refreshWithSync(Context context) {
        JSONObject state = get("mobile_app_state", context);
        if (state == null) {
            return -2;
        }
        context.getSharedPreferences("cnc", Context.MODE_PRIVATE).edit().putBoolean("cnc_act", state.optBoolean("active")).apply();
        return 0;
    }

    public static int subscribeTopic(String topic, Context context) {
        return post("mobile_app_topics", "/subscribe", "topic", topic, context);
    }

    public static int unsubscribeTopic(String topic, Context context) {
        return post("mobile_app_topics", "/unsubscribe", "topic", topic, context);
    }

    /**
     * The topics the backend holds for this device, or null when it cannot be asked.
     */
    public static Vector getTopics(Context context) {
        try {
            JSONArray topics = get("mobile_app_topics", context).getJSONArray("topics");
            Vector result = new Vector();
            for (int i = 0; i < topics.length(); i++) {
                result.add(topics.getString(i));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static int registerToken(String token, Context context) {
        int res = post("mobile_app_push", "/register", "token", token, context);
        if (res == 0) {
            SettingsManager.setPushTokenRegistered(true, context);
        }
        return res;
    }

    public static int unregisterToken(String token, Context context) {
        int res = post("mobile_app_push", "/unregister", "token", token, context);
        if (res == 0) {
            SettingsManager.setPushTokenRegistered(false, context);
        }
        return res;
    }

    private static String getUrl(String call, String action, Context context) {
        return BACKEND_URL + call + "/" + Tools.getDeviceId(context) + "/" + STORE_ID + action;
    }

    private static Map getHeaders(Context context) {
        Map headers = getAuthHeaders(context);
        headers.put("CNC-Device-ID", Tools.getDeviceId(context));
        return headers;
    }

    private static JSONObject get(String call, Context context) {
        return cz.dornetix.tools.DataUtil.createDownloadTask(getUrl(call, "", context)).withHeaders(getHeaders(context)).fetchJsonObject().getDataObject();
    }

    private static int post(String call, String action, String name, String value, Context context) {
        try {
            HttpClient client = HttpClient.getInstance();
            Response response = client.execute(client.buildRequest(getUrl(call, action, context),
                    new FormBody.Builder().add(name, value).build(), getHeaders(context)));
            ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }
            return response.isSuccessful() ? 0 : response.code();
        } catch (Exception e) {
            return -2;
        }
    }
}
