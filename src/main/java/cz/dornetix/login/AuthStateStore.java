/*
 * Persists an AppAuth AuthState as JSON under the key "state" in the private preferences file
 * "AuthState" and keeps the last state in memory. getInstance hands out one store per process,
 * held only weakly, so it is recreated when no caller still references it. getState loads lazily
 * from preferences, and setState writes through before updating the cache. The update methods
 * apply an authorization or token response to the current state and persist the result, while a
 * lock serializes preference reads and writes.
 */
package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

class AuthStateStore {
    /**
     * Starts as an empty WeakReference, so the first getInstance sees null and creates the store.
     */
    private static final AtomicReference<WeakReference<AuthStateStore>> instanceRef = new AtomicReference<>(new WeakReference<>(null));
    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> cache;

    private AuthStateStore(Context context) {
        prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        cache = new AtomicReference<>();
    }

    public static synchronized AuthStateStore getInstance(Context context) {
        AuthStateStore store = instanceRef.get().get();
        if (store == null) {
            // The application context is used so the store does not keep the caller's Activity
            // alive.
            store = new AuthStateStore(context.getApplicationContext());
            instanceRef.set(new WeakReference<>(store));
        }
        return store;
    }

    private AuthState loadState() {
        lock.lock();
        try {
            String stateJson = prefs.getString("state", null);
            // loadState never returns null: a missing or unparsable entry yields a fresh empty
            // AuthState.
            if (stateJson == null) return new AuthState();
            try {
                return AuthState.jsonDeserialize(stateJson);
            } catch (JSONException e) {
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    private void saveState(AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (state == null) editor.remove("state");
            else editor.putString("state", state.jsonSerializeString());
            // commit writes synchronously; on failure the exception propagates out of setState
            // before cache.set runs, so the cache keeps its previous value.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    public AuthState getState() {
        // If two threads load at once, compareAndSet keeps the first stored instance, and the
        // loser returns that one instead of its own copy.
        if (cache.get() != null) return cache.get();
        AuthState storedState = loadState();
        if (cache.compareAndSet(null, storedState)) return storedState;
        return cache.get();
    }

    /**
     * Passing null removes the stored entry and clears the cache, so the next getState loads a
     * fresh empty AuthState.
     */
    public AuthState setState(AuthState state) {
        saveState(state);
        cache.set(state);
        return state;
    }

    public AuthState updateAuthorization(AuthorizationResponse response, AuthorizationException exception) {
        AuthState current = getState();
        // update mutates the cached instance in place before persisting, so other holders of that
        // object see the change even if the save then throws.
        current.update(response, exception);
        return setState(current);
    }

    public AuthState updateToken(TokenResponse response, AuthorizationException exception) {
        AuthState current = getState();
        current.update(response, exception);
        return setState(current);
    }
}
