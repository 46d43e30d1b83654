/*
 * Checks when Google Mobile Ads is initialised relative to the UMP consent flow. With no consent
 * required it starts with the app. With consent required it starts only after the form is
 * answered, and Settings can show the form again. If the activity finishes during the update, the
 * form waits for a later activity. ConsentManager is a process-wide singleton, so each test first
 * resets it with newProcess. The consent requirement lives on the shared ConsentInformation and is
 * set back to false in finally.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import cz.dornetix.synotliga.R;
import cz.dornetix.synotliga.Screens;
import cz.dornetix.synotliga.SettingsActivity;
import cz.dornetix.synotliga.Wait;
import cz.dornetix.synotliga.tools.SettingsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    /**
     * The ConsentManager lives as long as the process, which all tests share: it is set back to
     * how a new process finds it.
     */
    private static void newProcess() throws Exception {
        // A fresh instance comes from the private no-argument constructor, and each of its
        // instance fields is copied into the singleton; static fields, such as the instance
        // itself, are left alone.
        Constructor<ConsentManager> constructor = ConsentManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        ConsentManager fresh = constructor.newInstance();
        for (Field field : ConsentManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ConsentManager.getInstance(), field.get(fresh));
            }
        }
    }

    /**
     * Idles the main looper first, so a dialog whose showing was posted is up; returns null when
     * there is no dialog or the latest one was dismissed.
     */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Builds a full Settings screen and looks for the row by the privacy options title; null means
     * Settings has no such row.
     */
    private static View privacyRow() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return Screens.row(settings.findViewById(R.id.recycler_view), settings.getString(R.string.title_privacy_options));
    }

    @Test
    public void adsStartWithTheAppWhereNoConsentIsNeeded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        UserMessagingPlatform.getConsentInformation(app).setConsentRequired(false);
        SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), app);
        Screens.start(0);
        // MobileAds reports the application as its initialised context once ads have been started.
        Wait.until(() -> MobileAds.getInitializedContext() == app);
        assertNull(shownDialog());
        // Without a consent requirement there are no privacy options to offer, so Settings must
        // not list the row.
        assertNull(privacyRow());
    }

    @Test
    public void adsStartOnlyOnceTheConsentFormIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(app);
        newProcess();
        consent.setConsentRequired(true);
        try {
            SettingsManager.saveFavoriteTeamIds(new ArrayList<>(List.of(101)), app);
            Screens.start(0);
            Wait.until(() -> shownDialog() != null);
            // While the form is showing, ads must not have been started.
            assertNotSame(app, MobileAds.getInitializedContext());
            ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the answer's callbacks before checking that ads started.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(app, MobileAds.getInitializedContext());

            // the privacy options row in Settings shows the form again
            privacyRow().findViewById(R.id.button).performClick();
            Dialog form = shownDialog();
            assertTrue(form instanceof AlertDialog);
            ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Answering the form from Settings closes it.
            assertNull(shownDialog());
        } finally {
            // Later tests, and any reset, expect the default of no consent required.
            consent.setConsentRequired(false);
        }
    }

    @Test
    public void theFormIsAskedForAgainWhenItsActivityWentAwayDuringTheUpdate() throws Exception {
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication());
        newProcess();
        consent.setConsentRequired(true);
        try {
            ConsentManager.getInstance().requestConsentUpdate();
            // The only activity is created and finished at once, so there is nothing live to show
            // the form on and no dialog may appear.
            Robolectric.buildActivity(Activity.class).create().get().finish();
            assertNull(shownDialog());
            // The next activity that reaches the resumed state must get the form.
            Robolectric.buildActivity(Activity.class).setup();
            assertNotNull(shownDialog());
        } finally {
            consent.setConsentRequired(false);
        }
    }
}
