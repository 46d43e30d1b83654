package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

/**
 * Main API for DorneTix login.
 * <p>
 * Use this class to query login state and handle user actions.
 */
public class CNCLogin {

    /**
     * Enumeration defining possible user actions in the login flow.
     */
    public enum UserAction {
        /**
         * None is the default action held by a freshly built CNCUser.
         */
        None,
        Login,
        Logout,
        Validated,
        UserInfo
    }

    /**
     * Listener interface for login state changes.
     */
    public interface Listener {
        /**
         * Called when a user login/logout/validation event occurs.
         *
         * @param user   The user object
         * @param action The action that occurred
         */
        void onUserAction(CNCUser user, UserAction action);
    }

    /**
     * Gets the currently logged-in user.
     *
     * @return CNCUser instance if logged in, null otherwise
     */
    public static CNCUser getCurrentUser() {
        // Every accessor delegates to the CNCSession singleton, so init must have been called
        // first.
        return CNCSession.getInstance().getCurrentUser();
    }

    /**
     * Gets the email of the currently logged-in user.
     *
     * @return Email address or null if not logged in
     */
    public static String getEmail() {
        CNCUser user = getCurrentUser();
        return user != null ? user.getEmail() : null;
    }

    /**
     * Gets the user ID of the currently logged-in user.
     *
     * @return User ID or null if not logged in
     */
    public static String getId() {
        CNCUser user = getCurrentUser();
        return user != null ? user.getId() : null;
    }

    /**
     * Gets the display name of the currently logged-in user.
     * <p>
     * Constructs the name from given_name and family_name fields.
     *
     * @return Display name or null if not logged in
     */
    public static String getDisplayName() {
        CNCUser user = getCurrentUser();
        return user != null ? user.getDisplayName() : null;
    }

    /**
     * Initializes the login system.
     *
     * @param app The Application instance
     */
    public static void init(Application app, boolean isDebug) {
        // Passes null as the second argument to CNCSession.init.
        CNCSession.init(app, null, isDebug);
    }

    /**
     * Checks if a user is currently logged in.
     *
     * @return true if a user is logged in, false otherwise
     */
    public static boolean isLoggedIn() {
        // Logged-in state is just a non-null current user; no token validity is checked here.
        return CNCSession.getInstance().getCurrentUser() != null;
    }

    /**
     * Starts the interactive login flow.
     *
     * @param activity The Activity context to launch login from
     */
    public static void startLogin(Activity activity) {
        CNCSession.startLogin(activity);
    }

    /**
     * Starts the logout flow.
     *
     * @param activity The Activity context to launch logout from
     */
    public static void startLogout(Activity activity) {
        CNCSession.startLogout(activity);
    }

    /**
     * Despite its name, this calls setListener, so each call replaces the previously registered
     * listener instead of adding one.
     */
    public static void addListener(Listener listener) {
        CNCSession.getInstance().setListener(listener);
    }
}
