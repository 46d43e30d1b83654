// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm.
// Only the members the app calls are present. Showing it shows a dialog over the activity; the
// user's OK records the consent as obtained and reports the form dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {

    private final ConsentInformation consentInformation;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                    dismissedListener.onConsentFormDismissed(null);
                })
                .show();
    }
}
