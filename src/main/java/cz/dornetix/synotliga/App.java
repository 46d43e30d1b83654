/*
 * Sets up the whole app when the process starts: Firebase crash reporting, login, analytics,
 * remote config, consent and billing, then a compact-layout flag from screen density, the shared
 * managers and the fonts. The static getters read these managers through the single instance
 * stored in onCreate, so calling them before onCreate runs dereferences a null instance and
 * throws. As a login listener, the class keeps the analytics user state and push subscriptions in
 * step with login and logout.
 */
package cz.dornetix.synotliga;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;
import cz.dornetix.synotliga.socket.SocketManager;
import cz.dornetix.synotliga.tools.Analytics;
import cz.dornetix.synotliga.tools.BrandManager;
import cz.dornetix.synotliga.tools.ConfigManager;
import cz.dornetix.synotliga.tools.DataManager;
import cz.dornetix.synotliga.tools.NotificationManager;
import cz.dornetix.synotliga.tools.SubscriptionManager;
import cz.dornetix.tools.CNCData;
import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Tools;

import java.util.Map;

public class App extends Application implements CNCLogin.Listener {

    /**
     * Asset font file names; each index here matches the same index in fonts.
     */
    private static final String[] FONT_FILES = {
            "robotoslab_regular.ttf",
            "robotoslab_bold.ttf",
            "roboto_light.ttf"
    };

    /**
     * Filled in onCreate in the same order as FONT_FILES, so fonts[i] is the typeface for
     * FONT_FILES[i]; entries stay null until then.
     */
    public static final Typeface[] fonts = new Typeface[FONT_FILES.length];
    private static App instance;
    private static boolean compactMode = false;

    private SocketManager socketManager;

    private BrandManager brandManager;
    private NotificationManager notificationManager;
    private DataManager dataManager;

    public static BrandManager getBrandManager(){
        return instance.brandManager;
    }

    public static DataManager getDataManager(){
        return instance.dataManager;
    }

    public static NotificationManager getNotificationManager(){
        return instance.notificationManager;
    }

    public static SocketManager getSocketManager(){
        return instance.socketManager;
    }

    public static boolean isCompact() {
        return compactMode;
    }

    private void checkSubscriptions(){
        SubscriptionManager.refreshAll(this);
    }

    private Map getConfigMap(){
        return CNCData.getAuthHeaders(this);
    }

    /**
     * Runs on every login action: the analytics login flag and uid are refreshed each time, then
     * the user's email is subscribed on Login or unsubscribed on Logout; a null user skips the
     * subscription change.
     */
    @Override
    public void onUserAction(CNCUser user, CNCLogin.UserAction action){

        Analytics.setUserLoggedIn(CNCLogin.isLoggedIn());
        Analytics.setUserUid(CNCLogin.getId());

        if(action == CNCLogin.UserAction.Login && user != null) {
            SubscriptionManager.subscribe(user.getEmail(), this);
        }
        if(action == CNCLogin.UserAction.Logout && user != null) {
            SubscriptionManager.unsubscribe(user.getEmail(), this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so the static getters and any code run later in onCreate can reach this
        // instance.
        instance = this;

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setUserId(Tools.getDeviceId(this));

        CNCLogin.init(this, false);
        CNCLogin.addListener(this);

        DataUtil.initApp(this);
        Analytics.init(this);

        ConfigManager.setupRemoteConfig(this);

        ConsentManager.init(this, true);

        // Billing receives two callbacks: checkSubscriptions refreshes all subscriptions, and
        // getConfigMap supplies the auth headers from CNCData.
        BillingManager.initialize(this, "sport_liga", this::checkSubscriptions, this::getConfigMap);

        float density  = Resources.getSystem().getDisplayMetrics().density;
        // Compact means low density, or a tablet at density 1.5 or below. Examples: density 2.0
        // gives not compact; a phone at 1.0 gives not compact; a tablet at 1.0 gives compact; any
        // device at 0.75 gives compact.
        compactMode = !(density > 1.5f || (!Tools.isTablet(this) && density >= 1.0));

        // Managers are created here and the static getters hand these same instances to the rest
        // of the app.
        if(dataManager == null)
            dataManager = new DataManager(this);

        if(socketManager == null)
            socketManager = new SocketManager();

        if(brandManager == null)
            brandManager = new BrandManager(this);

        if(notificationManager == null)
            notificationManager = new NotificationManager(this);

        // Each typeface is loaded from the assets folder by the file name at the same index.
        for(int i = 0; i < fonts.length; i++) {
            fonts[i] = Typeface.createFromAsset(getAssets(), FONT_FILES[i]);
        }
    }
}
