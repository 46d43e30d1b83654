/*
 * Process-wide session singleton that ties app lifecycle events to the sign-in state. It checks
 * the app's configuration in init, keeps the current user in memory and in preferences, and
 * launches LoginActivity or LogoutActivity with a one-time payload that the returned result must
 * echo. Activity start callbacks trigger a token refresh through AuthSession and, when the app
 * comes to the foreground, a user info reload through HttpApi. User changes reach a weakly held
 * listener on the main thread. init must run before getInstance, because the constructor needs the
 * initialized flag and the application context.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class CNCSession implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only at the end of a successful init and read through the synchronized isInitialized.
     */
    private static boolean initialized;

    /**
     * Static because the singleton's constructor reads it; init assigns it just before setting
     * initialized.
     */
    private static Context appContext;
    private final SharedPreferences prefs;
    private final AuthSession authSession;

    /**
     * Weak, so the session never keeps its listener alive; a collected listener simply stops
     * receiving events.
     */
    private WeakReference listenerRef;

    /**
     * Guards launchLogin and launchLogout. Within this class it is cleared only by
     * handleLoginResult and handleLogoutResult.
     */
    protected boolean loginInProgress = false;
    private int liveActivityCount=0;
    /**
     * Number of currently started activities; going from 0 to 1 marks the app coming to the
     * foreground.
     */
    private int startedActivityCount =0;
    protected static String serviceId;
    protected static String schemeHost;

    /**
     * Volatile because it is written on the executor thread and read from other threads, including
     * lifecycle callbacks.
     */
    private volatile CNCUser currentUser;
    /**
     * A single background thread, so stored-user loading and user info requests run in order, off
     * the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    static void checkInitialized() {
        if (isInitialized()) {
            return;
        }
        // When this is thrown from the holder's static initializer, the JVM wraps it in an
        // ExceptionInInitializerError.
        throw new NullPointerException("CNCLogin not initialized, make sure to call CNCLogin.initApp first!");
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    private CNCSession() {
        // Throws unless init has already set appContext and initialized.
        checkInitialized();
        this.prefs = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        this.authSession = new AuthSession(appContext);
        // Loading runs on the executor, so currentUser can still be null right after construction.
        executor.execute(
                this::loadSavedUser
        );
    }

    /**
     * With no stored user but a stored token, it refreshes the token, and onAuthRefreshed then
     * rebuilds the user from user info.
     */
    private void loadSavedUser(){
        currentUser = readStoredUser();
        if (currentUser == null && getAccessToken() != null){
            authSession.refreshAuthState(this::onAuthRefreshed);
        }

    }

    private CNCUser readStoredUser(){
        String json = prefs.getString("cncud", null);
        return CNCUser.fromSerialized(json);
    }

    private void saveUser(){
        final String json = currentUser != null ? currentUser.serialize() : null;
        // A null json removes the "cncud" entry, because SharedPreferences treats putString with
        // null as a removal.
        prefs.edit().putString("cncud", json).apply();
    }

    /**
     * Reads the flag that setLoggedIn writes after a successful login; false when it was never
     * set.
     */
    public static boolean isLoggedIn(){
        return CNCSession.getInstance().prefs.getBoolean("cnclu", false);
    }

    public static CNCSession getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Order matters: serviceId and schemeHost are set before the redirect URI is built from
     * schemeHost, and appContext and initialized are set before getInstance creates the singleton.
     */
    protected static void init(Application context, String schemeHost, boolean isDebug) {
        DebugLog.setEnabled(isDebug);

        Context appContext = context.getApplicationContext();
        String sid = null;
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing meta-data bundle throws here and is caught, leaving sid null.
            sid = bundle.getString("cz.dornetix.login.ServiceId");
        } catch (Exception e) {
        }
        if (sid == null) {
            throw new NullPointerException("Service ID is null!");
        } else if (TextUtils.isEmpty(sid.trim())) {
            throw new NullPointerException("Service ID is empty!");
        }
        serviceId = sid.trim();

        if (schemeHost != null) {
            CNCSession.schemeHost = schemeHost.trim();
        }
        if (TextUtils.isEmpty(CNCSession.schemeHost)) {
            CNCSession.schemeHost = appContext.getPackageName();
        }
        // check if we got some activity registered
        int numOfActivities = 0;
        // The redirect scheme must be handled by an activity of this app, or the browser could not
        // return the authorization result to it.
        final Intent query = new Intent(Intent.ACTION_VIEW, HttpApi.getRedirectUri());
        for (ResolveInfo resolveInfo : appContext.getPackageManager().queryIntentActivities(query, 0)) {
            // The resolving activity must belong to this app's package; finding one is enough.
            if (resolveInfo.activityInfo.packageName.equals(appContext.getPackageName())) {
                numOfActivities++;
                break;
            }
        }
        if (numOfActivities == 0) {
            throw new NullPointerException("Couldn't found Activity to handle custom scheme " + HttpApi.getRedirectUri().toString());
        } else {
            CNCSession.appContext = appContext;

            // setup debug logging
            DebugLog.setEnabled(isDebug);
            initialized = true;
            context.registerActivityLifecycleCallbacks(getInstance());
        }
    }

    /**
     * Runs on the main thread, posted there by dispatchUserAction.
     */
    private static void notifyListener(CNCLogin.Listener listener, CNCUser user, CNCLogin.UserAction action) {
        listener.onUserAction(user, action);
    }

    /**
     * The action is stamped on the user before posting, so the listener also finds it on the user
     * object; with no listener the stamp still happens.
     */
    private void dispatchUserAction(final CNCUser user, final CNCLogin.UserAction action) {
        final CNCLogin.Listener listener = listenerRef != null ? (CNCLogin.Listener) listenerRef.get() : null;
        if (user != null) {
            user.setUserAction(action);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> notifyListener(listener, user, action));
        }
    }

    /**
     * A new random value for each launch, saved so that the returned result can be matched in
     * handleLoginResult or handleLogoutResult.
     */
    private String generatePendingPayload() {
        String uuid = UUID.randomUUID().toString();
        prefs.edit().putString("cncrp", uuid).apply();
        return uuid;
    }

    /**
     * Read-once: the value is removed, so a second result carrying the same payload no longer
     * matches.
     */
    private String pullPendingPayload() {
        String result = prefs.getString("cncrp", null);
        prefs.edit().remove("cncrp").apply();
        return result;
    }

    protected void setListener(CNCLogin.Listener listener) {
        if (listener != null) {
            listenerRef = new WeakReference(listener);
        } else {
            listenerRef = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        liveActivityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveActivityCount--;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Example: opening the app into a main activity moves the count from 0 to 1 and calls
     * validateUser(true). A second activity on top moves it to 2 and calls validateUser(false),
     * which refreshes only a stale token. If the first activity is LoginActivity or
     * LogoutActivity, no validation runs.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        if (startedActivityCount>0) {
            if (startedActivityCount == 1) {
                final String className = activity.getClass().getName();
                // shoudn't check for login activities
                if (className.equals(LoginActivity.class.getName())
                        || className.equals(LogoutActivity.class.getName())) {
                    return;
                }
            }
            validateUser(startedActivityCount == 1);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    /**
     * Does nothing without a current user. Because isRefreshNeeded and isLoggedIn are opposites, a
     * stale token always leads to a user info reload after the refresh, and a foreground start
     * reloads as well.
     */
    private void validateUser(final boolean validateUserInfo) {
        final CNCUser user = currentUser;
        if (user!=null) {
            if (authSession.isRefreshNeeded() || validateUserInfo) {
                boolean reloadUserInfo = validateUserInfo;
                if (!authSession.isLoggedIn()) {
                    // stale token: user info is reloaded after the refresh
                    dispatchUserAction(user, CNCLogin.UserAction.None);
                    reloadUserInfo = true;
                }
                final boolean refreshUserInfo = reloadUserInfo;
                authSession.refreshAuthState((valid, accessToken) -> onUserValidated(refreshUserInfo, valid, accessToken) );
            }
        }
    }

    /**
     * Used on the startup path from loadSavedUser. With a valid token it fetches user info on the
     * callback's thread and reports UserInfo. A null token clears the stored auth state, and a
     * network failure that kept the old token does nothing.
     */
    private void onAuthRefreshed(boolean valid, String accessToken){
        if (accessToken != null) {
            if (valid) {
                fetchUserInfo(accessToken);
                final CNCUser user = currentUser;
                if (user!=null) {
                    dispatchUserAction(user, CNCLogin.UserAction.UserInfo);
                }
            }
        } else {
            authSession.clearAuthState();
        }
    }

    /**
     * A null token after refresh means the session is gone: the user is cleared, saved as null and
     * Logout is sent for the user who was logged in.
     */
    private void onUserValidated(boolean refreshUserInfo, boolean valid, String accessToken){
        if (accessToken != null) {
            dispatchUserAction(currentUser, CNCLogin.UserAction.Validated);
            // With a token, Validated is sent first. When a reload is wanted, success fetches user
            // info on the executor, and a failed refresh that kept the old token sends None.
            if (refreshUserInfo) {
                if (valid) {
                    executor.execute(() -> handleUserInfoUpdate(accessToken));
                } else {
                    dispatchUserAction(currentUser, CNCLogin.UserAction.None);
                }
            }
        } else {
            CNCUser user = currentUser;
            currentUser = null;
            saveUser();
            dispatchUserAction(user, CNCLogin.UserAction.Logout);
        }
    }

    /**
     * Runs on the executor and sends UserInfo even when the fetch failed, carrying the current
     * user unchanged.
     */
    private void handleUserInfoUpdate(String accessToken) {
        fetchUserInfo(accessToken);
        dispatchUserAction(currentUser, CNCLogin.UserAction.UserInfo);
    }

    /**
     * Blocking network call. A non-200 status, an exception or bad JSON leaves both the user and
     * the preferences unchanged.
     */
    private void fetchUserInfo(String accessToken) {
        try {
            final String result = HttpApi.fetchUserInfoJson(accessToken);
            if (result!=null) {
                JSONObject json = new JSONObject(result);
                if (currentUser != null) {
                    currentUser.updateFromJson(json);
                } else {
                    this.currentUser = CNCUser.fromJson(json);
                }
                saveUser();
            }
        } catch (Exception ignored) {}
    }

    protected static void startLogin(Activity activity) {
        startLogin(activity, true);
    }

    protected static void startLogin(Activity activity, boolean showProgress) {
        CNCSession.getInstance().launchLogin(activity, showProgress, false);
    }

    /**
     * A call made while a flow is in progress is ignored silently. The payload saved here replaces
     * any earlier one, so only the latest launch's result can match.
     */
    private void launchLogin(Activity activity, boolean showProgress, boolean forResult) {
        if (loginInProgress) { // only one login or logout flow at a time
            return;
        }
        loginInProgress = true;
        String androidId = CncUtils.getAndroidId(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("cid", androidId);
        intent.putExtra("pld", generatePendingPayload());
        intent.putExtra("lgn_sl", showProgress);
        // Request code 90001 is used only when forResult is true; the shown callers always pass
        // false.
        if (forResult) {
            activity.startActivityForResult(intent, 90001);
        } else {
            activity.startActivity(intent);
        }
    }

    protected static void startLogout(Activity activity) {
        CNCSession.getInstance().launchLogout(activity, false);
    }

    private void launchLogout(Activity activity, boolean forResult) {
        if (loginInProgress) { // only one login or logout flow at a time
            return;
        }
        loginInProgress = true;
        String androidId = CncUtils.getAndroidId(activity);
        Intent intent = new Intent(activity, LogoutActivity.class);
        intent.putExtra("cid", androidId);
        intent.putExtra("pld", generatePendingPayload());
        if (forResult) {
            activity.startActivityForResult(intent, 90002);
        } else {
            activity.startActivity(intent);
        }
    }

    protected CNCUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The result counts only if its "pld" equals the saved payload. A mismatch, a missing saved
     * payload, a failure or an unparsable "cnd" user changes nothing beyond clearing the payload
     * and the in-progress flag.
     */
    void handleLoginResult(Bundle data) {
        final String resultPayload = data.getString("pld");
        final String pendingPayload = pullPendingPayload();
        if (!TextUtils.isEmpty(pendingPayload) && TextUtils.equals(resultPayload, pendingPayload)) {
            final boolean successResult = data.getBoolean("rsl");
            if (successResult) {
                final String userString = data.getString("cnd");
                CNCUser user = CNCUser.fromSerialized(userString);
                if (user!=null) {
                    currentUser = user;
                    saveUser();
                    CNCSession.setLoggedIn(true);
                    dispatchUserAction(user, CNCLogin.UserAction.Login);
                }
            } else {
                String resultMessage = data.getString("msg");
            }
        }
        loginInProgress = false;
    }

    /**
     * Same payload check as handleLoginResult. On success the user is cleared and saved as null
     * before Logout is sent with the previous user.
     */
    void handleLogoutResult(Bundle data) {
        final String resultPayload = data.getString("pld");
        final String pendingPayload = pullPendingPayload();
        if (!TextUtils.isEmpty(pendingPayload) && TextUtils.equals(resultPayload, pendingPayload)) {
            if (data.getBoolean("rsl")) {
                // logout result was fine
                CNCUser currentUser = this.currentUser;
                this.currentUser = null;
                saveUser();
                dispatchUserAction(currentUser, CNCLogin.UserAction.Logout);
            } else {
                String resultMessage = data.getString("msg");
            }
        }
        loginInProgress = false;
    }

    /**
     * Written with apply, so the new value is visible in memory at once and reaches disk
     * asynchronously.
     */
    public static void setLoggedIn(boolean value) {
        CNCSession.getInstance().prefs.edit().putBoolean("cnclu", value).apply();
    }

    protected AuthSession getAuthSession(){
        return authSession;
    }

    protected String getAccessToken(){
        return authSession.getAccessToken();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on first access from getInstance, under its
     * class-initialization lock.
     */
    private static abstract class InstanceHolder {
        static final CNCSession INSTANCE = new CNCSession();
    }
}
