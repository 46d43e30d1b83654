/*
 * Exercises FCM message handling and push token registration. push builds a data message with
 * fixed act, ttl and msg values plus one extra key, passes it to onMessageReceived, and returns
 * the intent saved in the content PendingIntent of the single posted notification. The first test
 * feeds those intents to MainActivity and checks what it opens. The second starts MainActivity
 * again after each change to the system or app notification switch and checks the tokens the
 * server holds for this device.
 */
package cz.dornetix.synotliga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.tools.SettingsManager;
import cz.dornetix.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCMTest {

    /**
     * The extra key and value decide where the tap leads: mat names a match, url a web address.
     */
    private static Intent push(FCM fcm, String key, String value) {
        Bundle data = new Bundle();
        data.putString("act", "1");
        data.putString("ttl", "Gól!");
        data.putString("msg", "Dolní Mlýn vede 1:0");
        data.putString(key, value);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Cancels earlier notifications so the size check counts only the one this message posts.
        nm.cancelAll();
        fcm.onMessageReceived(new RemoteMessage(data));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification notification = all.get(0);
        assertEquals("default", notification.getChannelId());
        // The shadow PendingIntent gives back the intent it wraps, which is what a tap would
        // deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aMessageNamingAMatchPostsANotificationWhoseTapOpensTheMatch() {
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), RuntimeEnvironment.getApplication());
        FCM fcm = Robolectric.buildService(FCM.class).create().get();
        Intent tap = push(fcm, "mat", "1004");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Gól!", tap.getStringExtra("ttl"));
        assertEquals("Dolní Mlýn vede 1:0", tap.getStringExtra("msg"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // MainActivity starts MatchActivity from the tap intent; the wait covers any delay before
        // the start is recorded.
        Wait.until(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), opened.getComponent().getClassName());
        // The match arrives as a parcelable extra carrying id 1004, taken from the mat value.
        assertEquals(1004, opened.<Match>getParcelableExtra("match").getId());

        // A message with a URL, tapped while the app runs, opens that URL.
        main.newIntent(push(fcm, "url", "https://www.newsportal.example/clanek/4001"));
        assertEquals("https://www.newsportal.example/clanek/4001", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theTokenIsRegisteredOnlyWhileBothNotificationSwitchesAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        String device = Tools.getDeviceId(app);
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), app);
        Screens.start(0);
        Wait.until(() -> !TestApp.server.getPushTokens(device).isEmpty());
        // Exactly one token, the one SettingsManager stored for the app.
        assertEquals(Set.of(SettingsManager.getPushToken(app)), TestApp.server.getPushTokens(device));

        // The system switch off: the next start unregisters the token, on again registers it.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Each new MainActivity start checks both switches again and registers or unregisters the
        // token.
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> TestApp.server.getPushTokens(device).isEmpty());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> !TestApp.server.getPushTokens(device).isEmpty());

        // The app's own switch (SettingsManager.isNotificationsEnabled, no setter in the code) off: unregistered.
        app.getSharedPreferences("liga_2", 0).edit().putBoolean("02", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        Wait.until(() -> TestApp.server.getPushTokens(device).isEmpty());
    }
}
