/*
 * Runs a logout flow mirroring LoginActivity. It checks the "cid" extra against the device's
 * Android ID, launches AuthSession.startLogout with request code 102, and on the first resume
 * after a pause passes any returned intent to handleLogoutResponse. When
 * AuthSession.forceLoginPrompt is set, it clears the local auth state and reports success without
 * launching anything. Every exit goes through finish, which hands resultBundle to
 * CNCSession.handleLogoutResult, and completeWithResult always finishes immediately.
 */
package cz.dornetix.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class LogoutActivity extends AppCompatActivity {

    private final Bundle resultBundle = new Bundle();
    private final AuthSession authSession = CNCSession.getInstance().getAuthSession();
    /**
     * Becomes true once the logout screen is launched or the offline dialog is shown; it stops
     * onResume from launching again.
     */
    private boolean started = false;
    private boolean paused = false;
    private Intent resultIntent = null;

    private void ensureNetwork() {
        if (!CncUtils.isNetworkAvailable(this)) {
            started = true;
            CncUtils.showDialog(getString(R.string.k), getString(R.string.j), v -> onCloseClicked(v), this);
        }
    }

    /**
     * A null resultIntent means request 102 did not return RESULT_OK with data, or has not
     * returned yet.
     */
    private void handleLogoutResult() {
        if (resultIntent == null) {
            completeWithResult(false, "Logout cancelled", null);
            return;
        }

        authSession.handleLogoutResponse(
                resultIntent,
                (success, accessToken) -> onLogoutResult(success, accessToken)
        );
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /**
     * Only the success flag decides the outcome; the token passed back is not used.
     */
    private void onLogoutResult(boolean success, String accessToken) {
        if (success) {
            completeWithResult(true, null, null);
        } else {
            completeWithResult(false, "Logout failed", null);
        }
    }

    /**
     * Every caller here passes a null user, so cnd is always stored as null.
     */
    private void putResultExtras(boolean success, String errorMessage, CNCUser user) {
        resultBundle.putString("pld", getIntent().getStringExtra("pld"));
        resultBundle.putBoolean("rsl", success);
        resultBundle.putString("msg", errorMessage);
        String serialized = user != null ? user.serialize() : null;
        resultBundle.putString("cnd", serialized);
    }

    private void completeWithResult(boolean success, String errorMessage, CNCUser user) {
        putResultExtras(success, errorMessage, user);
        finish();
    }

    @Override
    public void finish() {
        CNCSession.getInstance().handleLogoutResult(resultBundle);
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            resultIntent = data;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        String callerId = getIntent().getStringExtra("cid");
        // A mismatch finishes at once with a failure result, before the cancel result is
        // preloaded.
        if (!CncUtils.getAndroidId(this).equals(callerId)) {
            completeWithResult(false, "Invalid request id", null);
            return;
        }

        putResultExtras(false, "Cancelled", null);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (savedInstanceState == null) {
            ensureNetwork();
            overridePendingTransition(0, 0);
        } else {
            started = savedInstanceState.getBoolean("lgn_in");
            paused = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so pld in later results still comes from the intent that
        // created the activity.
        super.onNewIntent(intent);
        started = false;
        paused = false;

        ensureNetwork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (started) {
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (started) {
            // Handles the outcome on the first resume after any pause; if request 102 has not
            // returned by then, the result is "Logout cancelled".
            if (paused) {
                handleLogoutResult();
            }
            return;
        }

        // Set before both branches so neither path runs again on a later resume.
        started = true;

        if (AuthSession.forceLoginPrompt) {
            // This path clears the local auth state and reports success without showing the logout
            // screen.
            authSession.clearAuthState();
            completeWithResult(true, null, null);
            return;
        }

        authSession.startLogout(
                this,
                102
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as LoginActivity so onCreate can restore both flags after recreation.
        outState.putBoolean("lgn_in", started);
        outState.putBoolean("lgn_st", paused);
    }

}
