/*
 * Drives the User Messaging Platform consent flow from Activity lifecycle and network events, and
 * starts Mobile Ads once consent allows ad requests. init must run first: it stores the
 * application context that the lazily built singleton needs, then registers that singleton for
 * lifecycle callbacks. The most recently created Activity, held weakly, hosts the requests and
 * forms. formLoading and formShowing keep requests and forms from overlapping, while
 * lastConsentCheck limits requests to one per four hours unless consent is still required. In
 * manual mode, events trigger nothing until requestConsentUpdate is called.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager implements Application.ActivityLifecycleCallbacks, NetworkMonitor.Listener {

	private static Context appContext;
	private static boolean manualMode;
	private static boolean initialized;
	/**
	 * Ensures MobileAds.initialize runs at most once, however many of the paths that call
	 * initMobileAds fire.
	 */
	private final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
	private boolean formLoading = false;
	private long lastConsentCheck = 0;
	private boolean formShowing = false;
	private int createdActivities = 0;
	private int startedActivities = 0;
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);
	private final ConsentRequestParameters consentParams;
	private final ConsentInformation consentInfo;

	private ConsentManager() {
		consentParams =
				new ConsentRequestParameters.Builder()
						.setTagForUnderAgeOfConsent(false)
						.build();
		consentInfo = UserMessagingPlatform.getConsentInformation(appContext);
	}



	public static ConsentManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * appContext is set before the first getInstance, so the holder builds the instance with a
	 * context; calling getInstance earlier would build it without one.
	 */
	public static void init(Application application, boolean manualMode) {
		appContext = application.getApplicationContext();
		ConsentManager.manualMode = manualMode;
		initialized = true;
		application.registerActivityLifecycleCallbacks(getInstance());
	}


	private void initMobileAds() {
		if (mobileAdsInitialized.getAndSet(true)) return;
		MobileAds.initialize(appContext);
	}

	private void onConsentFormLoaded(boolean reset, ConsentForm consentForm) {
		lastConsentCheck = System.currentTimeMillis();
		formLoading = false;
		showLoadedForm(consentForm, reset);
	}
	
	private void onConsentFormLoadFailed(FormError formError) {
		formLoading = false;
	}

	private void showFormIfRequired(long timStart) {
		if (consentInfo.isConsentFormAvailable() && Tools.isActivityAlive(currentActivity.get())) {
			showConsentForm(false);
		} else {
			formLoading = false;
		}
	}
	
	private void onConsentRequestFailed(FormError formError) {
		formLoading = false;

		// Only error code 1 starts the four-hour wait. Other failures leave lastConsentCheck
		// unchanged, so the next trigger tries again.
		if (formError.getErrorCode() == 1) {
			lastConsentCheck = System.currentTimeMillis();
		}
	}

	private void onConsentFormDismissed(boolean reset, FormError formError) {
		formShowing = false;
		// Repeated form show.
		int status = consentInfo.getConsentStatus();
		// A dismissal that leaves the status undecided loads the form again.
		if(status != ConsentInformation.ConsentStatus.OBTAINED && status != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
			showConsentForm(reset);
		}
		if (consentInfo.canRequestAds()) {
			initMobileAds();
		}
	}

	private void showConsentForm(boolean reset) {
		Activity currentActivity = this.currentActivity.get();
		if(Tools.isActivityAlive(currentActivity)) {
			UserMessagingPlatform.loadConsentForm(
					currentActivity,
					consentForm -> onConsentFormLoaded(reset, consentForm),
					loadError -> onConsentFormLoadFailed(loadError)
			);
		}
	}



	private void showLoadedForm(ConsentForm consentForm, boolean reset) {
		if (formShowing) return;

		if (this.currentActivity == null) return;
		Activity currentActivity = this.currentActivity.get();

		if(Tools.isActivityAlive(currentActivity)) {
			// reset, passed by showPrivacyOptions, shows the form even after consent was obtained.
			// Otherwise the form appears only while the status is REQUIRED, and a null form
			// triggers a fresh load.
			if (reset || consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
				if (consentForm != null) {
					formShowing = true;
					consentForm.show(currentActivity, dismissError -> onConsentFormDismissed(reset, dismissError));
				} else {
					showConsentForm(reset);
				}
			}
		}
	}


	public boolean canShowAds() {
		int status = consentInfo.getConsentStatus();
		return status == ConsentInformation.ConsentStatus.OBTAINED
				|| status == ConsentInformation.ConsentStatus.REQUIRED;
	}



	@Override
	public void onStateChanged(boolean hasInternet) {
		// Network changes retry a request only while some activity is started and no form is on
		// screen.
		if (startedActivities > 0) {
			if(!formShowing && !manualMode) requestConsentUpdate();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		++createdActivities;
		currentActivity = new WeakReference<>(activity);

		if(!manualMode) requestConsentUpdate();
	}

	@Override
	public void onActivityStarted(Activity activity) {
		++startedActivities;

		// Only the first started activity adds the network listener and only the last stopped one
		// removes it, so the listener is attached once while any activity is started.
		if(1 == startedActivities) {
			NetworkMonitor.getInstance(appContext).addListener(ConsentManager.this);
			if(!manualMode) requestConsentUpdate();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		--startedActivities;
		if(0 == startedActivities) {
			NetworkMonitor.getInstance(appContext).removeListener(ConsentManager.this);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		--createdActivities;
	}





	/**
	 * Call to request the consent or consent update.
	 */
	public void requestConsentUpdate() {
		// An explicit call turns manual mode off, so lifecycle and network events trigger requests
		// afterwards.
		manualMode = false;

		if (formLoading) return;

		if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
			lastConsentCheck = 0; // Always check again while consent is still required.
		}

		// Limit consent update requests to 1 per 4h.
		if (System.currentTimeMillis() - lastConsentCheck < 1000L * 60 * 60 * 4) {
			return;
		}

		Activity currentActivity = this.currentActivity.get();
		// Without a live activity nothing is requested and formLoading stays false, so a later
		// event retries.
		if(Tools.isActivityAlive(currentActivity)) {
			long timStart = System.currentTimeMillis();

			// formLoading is set before the asynchronous request so that overlapping calls return
			// early; the request and form-load callbacks clear it.
			formLoading = true;
			consentInfo.requestConsentInfoUpdate(
					currentActivity,
					consentParams,
					() -> showFormIfRequired(timStart),
					requestError -> onConsentRequestFailed(requestError)
			);

			// This is checked right away against the status already known, so ads can start before
			// this request completes.
			if (consentInfo.canRequestAds()) {
				initMobileAds();
			}
		}
	}


	public void showPrivacyOptions() {
		showConsentForm(true);
	}
	
	
	/**
	 * INSTANCE is created on first access to this holder class, which the JVM makes lazy and
	 * thread-safe.
	 */
	private static abstract class InstanceHolder {
		final static ConsentManager INSTANCE = new ConsentManager();
	}
}
