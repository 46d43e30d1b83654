/*
 * Runs a login flow in a transparent activity. It checks the "cid" extra against the device's
 * Android ID, launches the auth screen through AuthSession with request code 101, keeps the
 * returned intent, and on a later resume passes it to AuthSession to obtain an access token. The
 * token is used on a background executor to fetch user-info JSON, which is parsed into a CNCUser
 * and reported back on the UI thread. Every exit goes through finish, which hands resultBundle to
 * CNCSession.handleLoginResult; loginInProgress and paused survive recreation so the flow is not
 * launched twice.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the keys pld (echoed from the intent), rsl, msg and cnd (the serialized user);
     * whatever was put last is what finish hands over.
     */
    private final Bundle resultBundle = new Bundle();
    /**
     * Fetched during construction, so CNCSession must already be initialized when the activity is
     * created.
     */
    private final AuthSession authSession = CNCSession.getInstance().getAuthSession();
    private ExecutorService executor = null;
    private Future loginTask = null;
    private Dialog progressDialog;
    /**
     * Becomes true once the auth screen is launched or a blocking dialog is shown; from then on
     * onResume never launches the auth screen again.
     */
    private boolean loginInProgress = false;
    private boolean paused = false;
    private boolean showProgress = true;
    private Intent resultIntent = null;
    /**
     * Set only when request 101 returns, and consumed once in onResume.
     */
    private boolean resultReceived = false;

    /**
     * When offline, the flag stops onResume from launching the auth screen; closing the dialog
     * finishes with the preloaded cancel result.
     */
    private void ensureNetwork() {
        if (!CncUtils.isNetworkAvailable(this)) {
            loginInProgress = true;
            CncUtils.showDialog(getString(R.string.i), getString(R.string.h), v -> onCloseClicked(v), this);
        }
    }

    /**
     * resultIntent stays null when the auth screen returned without RESULT_OK or without data.
     */
    private void handleAuthResult() {
        if (resultIntent == null) {
            putResultExtras(false, "Login cancelled", null);
            finish();
            return;
        }

        authSession.handleAuthResponse(
                resultIntent,
                (success, accessToken) -> onAuthResult(success, accessToken)
        );
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * The progress dialog is dismissed first so it does not remain over the error dialog or
     * outlive the finished activity.
     */
    private void onUserFetched(CNCUser user, String rawJson, String errorMessage) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (user == null) {
            if (errorMessage != null) {
                completeWithResult(false, errorMessage, null);
            } else {
                completeWithResult(false, getString(R.string.g), null);
            }
            return;
        }

        completeWithResult(true, null, user);
    }

    /**
     * startMs is taken before the dialog appears, so the minimum display time counts from this
     * point.
     */
    private void fetchUserInfo(String accessToken) {
        final long startMs = System.currentTimeMillis();

        if (showProgress) {
            ProgressDialog progress = new ProgressDialog(this, R.style.a);
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.a));
            progress.show();
            progressDialog = progress;
        }

        // A new single-thread executor is created for each fetch; onStop shuts it down and cancels
        // an unfinished task.
        executor = Executors.newSingleThreadExecutor();
        loginTask = executor.submit(() -> loadUserInfo(accessToken, startMs));
    }

    /**
     * Runs on the executor thread. A JSON parse failure, or fromJson returning null, gives a null
     * user with no error message, and onUserFetched then uses its fallback string resource.
     */
    private void loadUserInfo(String accessToken, long startMs) {
        String rawJson = HttpApi.fetchUserInfoJson(accessToken);
        CNCUser user;
        String errorMessage = null;
        try {
            if (rawJson != null) {
                JSONObject root = new JSONObject(rawJson);
                user = CNCUser.fromJson(root);
            } else {
                errorMessage = getString(R.string.f);
                user = null;
            }
        } catch (Exception ex) {
            user = null;
        }

        // Keep the progress dialog visible for at least two seconds
        if (showProgress) {
            // A fetch that took 500 ms sleeps 1500 ms more, while one that took 2500 ms gives -500
            // and does not sleep.
            long remaining = 2000L - (System.currentTimeMillis() - startMs);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (Exception ignored) {
                }
            }
        }

        // Copied into effectively final locals because the lambda cannot capture the reassigned
        // user and errorMessage.
        CNCUser finalUser = user;
        String finalErrorMessage = errorMessage;
        runOnUiThread(() -> onUserFetched(finalUser, rawJson, finalErrorMessage));
    }

    /**
     * A null or empty token counts as failure; the fetch is skipped when the activity is already
     * finishing or destroyed.
     */
    private void onAuthResult(boolean success, String accessToken) {
        if (!success || accessToken == null || accessToken.isEmpty()) {
            completeWithResult(false, getString(R.string.b), null);
            return;
        }

        if (!isFinishing() && !isDestroyed()) {
            fetchUserInfo(accessToken);
        }
    }

    /**
     * Overwrites all four keys on every call. Because pld is read from the current intent, it
     * follows setIntent in onNewIntent.
     */
    private void putResultExtras(boolean success, String errorMessage, CNCUser user) {
        resultBundle.putString("pld", getIntent().getStringExtra("pld"));
        resultBundle.putBoolean("rsl", success);
        resultBundle.putString("msg", errorMessage);
        String serialized = user != null ? user.serialize() : null;
        resultBundle.putString("cnd", serialized);
    }

    private void onErrorClosed(View v) {
        finish();
    }

    /**
     * A failure with a message shows a dialog and finishes only when it is closed; success, or
     * failure without a message, finishes at once.
     */
    protected void completeWithResult(boolean success, String errorMessage, CNCUser user) {
        putResultExtras(success, errorMessage, user);

        if (!success && errorMessage != null) {
            CncUtils.showDialog(getString(R.string.e), errorMessage, v -> onErrorClosed(v), this);
        } else {
            finish();
        }
    }


    @Override
    public void finish() {
        // Runs on every exit path, including the dialog close handlers, before the activity
        // actually finishes.
        CNCSession.getInstance().handleLoginResult(resultBundle);
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code passed to startLogin. resultReceived is set even on cancel, so
        // onResume still calls handleAuthResult, which then reports "Login cancelled".
        if (requestCode == 101) {
            resultReceived = true;

            if (resultCode == RESULT_OK && data != null) {
                resultIntent = data;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        String callerId = getIntent().getStringExtra("cid");
        // Requests whose cid does not equal this device's Android ID are rejected at once; like
        // ensureNetwork, loginInProgress keeps onResume from starting the flow under the dialog.
        if (!CncUtils.getAndroidId(this).equals(callerId)) {
            loginInProgress = true;
            completeWithResult(false, "Invalid request id", null);
            return;
        }

        // Defaults to true; passing false skips both the progress dialog and the two-second
        // minimum wait.
        showProgress = getIntent().getBooleanExtra("lgn_sl", true);

        // The cancel result is preloaded, so any finish before a real outcome reports "Cancelled".
        putResultExtras(false, "Cancelled", null);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // A fresh start checks the network, while a recreated activity restores its flags so
        // onResume does not launch the auth screen again.
        if (savedInstanceState == null) {
            ensureNetwork();
            overridePendingTransition(0, 0);
        } else {
            loginInProgress = savedInstanceState.getBoolean("lgn_in");
            paused = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Clearing both flags lets the next onResume start a new login for the new intent.
        loginInProgress = false;
        paused = false;

        // The new request is checked and preloaded with its own cancel result, as in onCreate.
        if (!CncUtils.getAndroidId(this).equals(intent.getStringExtra("cid"))) {
            loginInProgress = true;
            completeWithResult(false, "Invalid request id", null);
            return;
        }
        putResultExtras(false, "Cancelled", null);
        ensureNetwork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause is recorded only after the flow has started, so the pause that opens the auth
        // screen counts but earlier ones do not.
        if (loginInProgress) {
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once started, the result is handled only after a pause-resume cycle in which the auth
        // screen returned, and only once.
        if (loginInProgress) {
            if (paused && resultReceived) {
                resultReceived = false;
                handleAuthResult();
            }
            return;

        } else {
            // Set before launching so that the resume after the auth screen returns takes the
            // branch above.
            loginInProgress = true;
            authSession.startLogin(this, 101);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_in", loginInProgress);
        outState.putBoolean("lgn_st", paused);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops background work and the dialog once the activity is hidden; a later onResume with
        // loginInProgress set does not restart the fetch.
        if (loginTask != null && !loginTask.isDone()) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
