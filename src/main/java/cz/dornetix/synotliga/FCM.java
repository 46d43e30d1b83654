/*
 * Keeps the backend push registration in step with the app's and the system's notification
 * settings, and turns incoming data messages into notifications. requestPushToken fetches the
 * current token, unregisters a replaced one, stores the new one and then calls
 * syncNotificationState, which registers or unregisters on a background thread. onMessageReceived
 * reads the "act" key and other data keys, posts a notification on the "default" channel and
 * passes the same keys to MainActivity when the notification is tapped.
 */
package cz.dornetix.synotliga;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dornetix.synotliga.tools.CNCData;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;

import java.util.Random;

public class FCM extends FirebaseMessagingService {

    /**
     * A failed token task does nothing, not even a sync. An empty token keeps the stored one, and
     * the sync still runs with that stored token.
     */
    public static void requestPushToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                final String token = task.getResult();
                final String existingToken = SettingsManager.getPushToken(context);

                if(!TextUtils.isEmpty(token)){
                    // On a rotated token, e.g. stored "A" and new "B", A is unregistered and the
                    // registered flag is cleared before B is stored.
                    if(!TextUtils.isEmpty(existingToken) && !existingToken.equals(token)) {
                        CNCData.unregisterToken(existingToken, context);
                        SettingsManager.setPushTokenRegistered(false, context);
                    }

                    SettingsManager.setPushToken(token, context);
                }

                syncNotificationState(context);
            }
        });
    }

    /**
     * Does nothing when no token is stored. Otherwise the check runs on a new thread, off the
     * caller's thread.
     */
    public static void syncNotificationState(final Context context) {
        final String token = SettingsManager.getPushToken(context);

        if(!TextUtils.isEmpty(token)){
            new Thread() {
                @Override
                public void run() {
                    boolean allowedState = SettingsManager.isNotificationsEnabled(context);
                    boolean allowedSystem = NotificationManagerCompat.from(context).areNotificationsEnabled();

                    // Registration needs both the app setting and the system permission. When
                    // allowed, the token is registered on every sync whatever the flag says; when
                    // not allowed, it is unregistered only if the flag says it is registered.
                    final boolean allow = allowedState && allowedSystem;
                    final boolean current = SettingsManager.isPushTokenRegistered(context);

                    if(allow) {
                        CNCData.registerToken(token, context);
                    }
                    if(!allow && current) {
                        // The token is read again from settings here instead of using the one
                        // captured above.
                        CNCData.unregisterToken(SettingsManager.getPushToken(context), context);
                    }
                }
            }.start();
        }
    }

    /**
     * Left empty: new tokens are picked up only when requestPushToken runs.
     */
    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any exception while reading the data or posting the notification ends handling silently,
        // with no notification.
        try {
            if (!message.getData().isEmpty() && message.getData().get("act") != null) {
                String value;
                // Values outside "0" to "5" fall into the default branch and become "0", e.g. "7"
                // becomes "0". The second switch returns on "0", so only "1" to "5" post a
                // notification.
                switch (message.getData().get("act")) {
                    default:
                    case "0":
                        value = "0";
                        break;
                    case "1":
                        value = "1";
                        break;
                    case "2":
                        value = "2";
                        break;
                    case "3":
                        value = "3";
                        break;
                    case "4":
                        value = "4";
                        break;
                    case "5":
                        value = "5";
                        break;
                }
                switch (value) {
                    default:
                    case "0":
                        return;

                    case "1":
                    case "2":
                    case "3":
                    case "4":
                    case "5":
                        String title = message.getData().get("ttl");
                        // A missing "ttl" falls back to the app name, which is used for both the
                        // title and the ticker.
                        if(title == null){
                            title = getString(R.string.app_name);
                        }
                        String text = message.getData().get("msg");
                        String match = message.getData().get("mat");
                        String url = message.getData().get("url");
                        String image = message.getData().get("img");

                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        if(notificationManager == null){
                            return;
                        }

                        String channelName = getString(R.string.notification_channel_name);
                        NotificationChannel notificationChannel;

                        final String channelId = "default";

                        // The channel is created on every message; creating it again with the same
                        // id does not add a second channel.
                        notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.setShowBadge(true);
                        notificationManager.createNotificationChannel(notificationChannel);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
                        notificationBuilder.setContentTitle(title);
                        notificationBuilder.setTicker(title);
                        notificationBuilder.setContentText(text);
                        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
                        notificationBuilder.setLargeIcon(null);
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        if(!TextUtils.isEmpty(image)) {
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                        } else {
                            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                        }
                        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorNotificationTint));

                        // Tapping the notification passes act, msg, ttl, mat and url to
                        // MainActivity. CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on
                        // top instead of stacking a new one.
                        final Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("act", message.getData().get("act"));
                        i.putExtra("msg", text);
                        i.putExtra("ttl", title);
                        i.putExtra("mat", match);
                        i.putExtra("url", url);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // A random request code gives each notification its own PendingIntent, so
                        // its extras are not merged with those of earlier ones. The random id
                        // below makes each message add a new notification instead of replacing the
                        // last one.
                        notificationBuilder.setContentIntent(Tools.getActivityPendingIntent(this, new Random().nextInt(), i, 0));
                        notificationManager.notify(new Random().nextInt(), notificationBuilder.build());
                }
            }
        } catch (Exception ignored) {
        }
    }
}
