// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentInformation.
// Only the members the app calls are present. No consent server is asked: a first update finds
// consent not required (or required, where a test says so), and a shown form records it as obtained.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private int consentStatus = ConsentStatus.UNKNOWN;
    private boolean consentRequired = false;

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        if (consentStatus == ConsentStatus.UNKNOWN) {
            consentStatus = consentRequired ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }
        // Always succeeds, though the real update can fail, for example offline, and call the
        // failure listener.
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /**
     * Not in the real class: a test's call saying whether consent is required where the device
     * is (the real platform asks its server); the answers given so far are forgotten.
     */
    public void setConsentRequired(boolean consentRequired) {
        this.consentRequired = consentRequired;
        consentStatus = ConsentStatus.UNKNOWN;
    }

    void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * A form (also for the privacy options) is there once the status is known.
     */
    public boolean isConsentFormAvailable() {
        return consentStatus != ConsentStatus.UNKNOWN;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }
}
