/*
 * Static front for Firebase Analytics that records user properties and events. init stores the
 * application that every later method passes to FirebaseAnalytics.getInstance, so it has to run
 * before any of them, and it sets the device id and developer-mode properties right away. The
 * setters turn booleans into "true" or "false" strings under the names in UserProperty. The log
 * methods build Bundles for screen views, video plays and content selection.
 */
package cz.dornetix.synotliga.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dornetix.synotliga.model.Video;

public class Analytics {
    
    public interface Screen {
    }
    
    /**
     * Property names as reported to Firebase; renaming one changes the name under which its value
     * is reported.
     */
    public interface UserProperty {
        String DEVICE_ID = "device_id";
        String SUBSCRIPTION_ACTIVE = "subscription_active";
        String SUBSCRIPTION_STATUS = "subscription_status";
        String SUBSCRIPTION_PRODUCT_ID = "subscription_product_id";
        String SUBSCRIPTION_NAME = "subscription_name";
        String SUBSCRIPTION_END_DATE = "subscription_end_date";
        String SUBSCRIPTION_CAMPAIGN = "subscription_campaign";
        String USER_LOGGED_IN = "user_logged_in";
        String USER_UID = "user_uid";
        String DEVELOPER_MODE = "developer_mode";
    }
    
    /**
     * Set by init and read by every logging and property call.
     */
    private static Application application;
    
    public static void init(Application app) {
        application = app;
        // Creates the shared instance before the two properties below are written through it.
        FirebaseAnalytics.getInstance(app);
        setDeviceId(cz.dornetix.tools.Tools.getDeviceId(app));
        setDeveloperMode(SettingsManager.isDeveloperMode(app));
    }

    public static void setDeveloperMode(boolean enabled) {
        setUserProperty(UserProperty.DEVELOPER_MODE, Boolean.toString(enabled));
    }

    public static void logEvent(String name, Bundle bundle) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(application);
        analytics.logEvent(name, bundle);
    }
    
    public static void setUserProperty(String name, String value) {
        FirebaseAnalytics.getInstance(application).setUserProperty(name, value);
    }
    
    public static void logScreenView(String screenName, Activity activity) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        FirebaseAnalytics.getInstance(application).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
    
    public static void setDeviceId(String value) {
        setUserProperty(UserProperty.DEVICE_ID, value);
    }
    
    public static void setSubscriptionActive(boolean value) {
        setUserProperty(UserProperty.SUBSCRIPTION_ACTIVE, Boolean.toString(value));
        // The same value is also written under a second property name, so both match after this
        // call.
        setUserProperty("user_premiumStatus", Boolean.toString(value));
    }
    
    public static void setSubscriptionStatus(String value) {
        setUserProperty(UserProperty.SUBSCRIPTION_STATUS, value);
    }
    
    public static void setSubscriptionProductId(String value) {
        setUserProperty(UserProperty.SUBSCRIPTION_PRODUCT_ID, value);
    }
    
    public static void setSubscriptionName(String value) {
        setUserProperty(UserProperty.SUBSCRIPTION_NAME, value);
    }
    
    public static void setSubscriptionEndDate(String value) {
        setUserProperty(UserProperty.SUBSCRIPTION_END_DATE, value);
    }
    
    public static void setSubscriptionCampaign(String value) { 
        setUserProperty(UserProperty.SUBSCRIPTION_CAMPAIGN, value);
    }
    
    public static void setUserLoggedIn(boolean value) {
        setUserProperty(UserProperty.USER_LOGGED_IN, Boolean.toString(value));
    }
    
    public static void setUserUid(String value) {
        setUserProperty(UserProperty.USER_UID, value);
    }
    
    public static void logVideoPlay(Video video) {
        String title = video.getTitle();
        Bundle bundle = new Bundle();
        // The content id is sent as a string, e.g. id 42 becomes "42"; the title is left out when
        // null.
        bundle.putString("player_content_id", Integer.toString(video.getId()));
        if (title != null) {
            bundle.putString("player_content_title", Tools.truncate(title));
        }
        bundle.putString("player_type", "video");
        bundle.putString("player_app", "Exoplayer");
        bundle.putString("player_variant", "standard");
        // Type, app and variant are fixed strings, so every play is reported as a standard video
        // play.
        logEvent("player_play", bundle);
    }
    
    public static void logSelectContent(String type, String id, String title) {
        Bundle bundle = new Bundle();
        // Uses Firebase's standard SELECT_CONTENT event and parameter names, with the title passed
        // through Tools.truncate.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Tools.truncate(title));
        FirebaseAnalytics.getInstance(application).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    
}
