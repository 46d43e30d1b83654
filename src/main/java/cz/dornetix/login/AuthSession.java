/*
 * Drives OpenID Connect sign-in and sign-out through the AppAuth library and keeps token state in
 * AuthStateStore. The issuer's discovery configuration is fetched asynchronously at construction
 * and cached in preferences. Login and logout first make sure a configuration is present, then
 * start a browser intent for result; the returned intent is read by handleAuthResponse or
 * handleLogoutResponse. refreshAuthState renews tokens that are missing or flagged, and the
 * boolean checks read the stored state on each call. Results reach callers through ResultCallback
 * as a validity flag plus an access token.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

class AuthSession {
    /**
     * Application context, so this instance does not hold on to the activity passed to the
     * constructor.
     */
    private final Context appContext;
    /**
     * Null until a fetch succeeds or a cached copy is read. It is written from the fetch callback
     * and checked before a login or logout starts.
     */
    private AuthorizationServiceConfiguration serviceConfig;
    /**
     * When true, a login started while CNCSession's "cnclu" preference is set asks the server to
     * prompt again.
     */
    public final static Boolean forceLoginPrompt = true;


    protected AuthSession(Context context) {
        this.appContext = context.getApplicationContext();
        // Passing no callback only warms the cache; a login that starts before this finishes
        // fetches again by itself.
        fetchConfiguration(null);
    }

    /**
     * Tries the issuer first and stores the result as JSON under "config"; on failure it falls
     * back to the last stored JSON. The callback learns only whether some configuration is now
     * available, which may be a cached one from an earlier run.
     */
    private void fetchConfiguration(final ValidityCallback callback) {
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://sso.example"),
                (serviceConfiguration, ex) -> {
                    if (serviceConfiguration != null && ex == null) {
                        serviceConfig = serviceConfiguration;
                        appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE)
                                .edit()
                                .putString("config", serviceConfig.toJsonString())
                                .apply();
                    } else {
                        // fall back to the last stored configuration
                        try {
                            String configJson = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE)
                                    .getString("config", null);
                            if (configJson != null) {
                                // A stored value that fails to parse is ignored, leaving
                                // serviceConfig as it was.
                                serviceConfig = AuthorizationServiceConfiguration.fromJson(configJson);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (callback != null) {
                        callback.onResult(serviceConfig != null);
                    }
                });
    }

    /**
     * Second step of the retry chain from startLogin: with a configuration it starts login,
     * otherwise it fetches once more and hands off to resumeLogin.
     */
    private void ensureConfigThenLogin(LoginActivity activity, int requestCode, boolean configLoaded) {
        if (serviceConfig != null) {
            startLogin(activity, requestCode);
        } else {
            fetchConfiguration(valid -> resumeLogin(activity, requestCode, valid));
        }
    }

    /**
     * Same retry chain as ensureConfigThenLogin, for logout.
     */
    private void ensureConfigThenLogout(Activity activity, int requestCode, boolean configLoaded) {
        if (serviceConfig != null) {
            startLogout(activity, requestCode);
        } else {
            fetchConfiguration(valid -> resumeLogout(activity, requestCode, valid));
        }
    }

    /**
     * Last step of the chain: login starts only if the latest fetch produced a configuration;
     * otherwise nothing further happens.
     */
    private void resumeLogin(LoginActivity activity, int requestCode, boolean configLoaded) {
        if (serviceConfig != null) {
            startLogin(activity, requestCode);
        }
    }

    private void resumeLogout(Activity activity, int requestCode, boolean configLoaded) {
        if (serviceConfig != null) {
            startLogout(activity, requestCode);
        }
    }

    /**
     * Builds an authorization-code request for CNCSession.serviceId with the app's redirect URI
     * and starts the browser flow for result. The intent that comes back carries the response that
     * handleAuthResponse reads.
     */
    protected void startLogin(LoginActivity activity, int requestCode) {
        // Without a configuration, up to two more fetches are tried through ensureConfigThenLogin
        // and resumeLogin before giving up.
        if (serviceConfig == null) {
            fetchConfiguration(valid -> ensureConfigThenLogin(activity, requestCode, valid));
            return;
        }
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfig,
                CNCSession.serviceId,
                "code",
                HttpApi.getRedirectUri()
        );
        // Example: with forceLoginPrompt true and "cnclu" set by an earlier login, the request
        // carries prompt=login, so the server shows its login form instead of reusing its session.
        if (forceLoginPrompt && CNCSession.isLoggedIn()) {
            authRequestBuilder.setPrompt("login");
        }
        // offline_access requests a refresh token, which refreshAuthState relies on later.
        authRequestBuilder.setScope("openid profile email cnc.myaccount offline_access");
        try {
            final Intent authIntent = new AuthorizationService(activity).getAuthorizationRequestIntent(authRequestBuilder.build());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                authIntent.addCategory(Intent.CATEGORY_DEFAULT);
            } else {
                authIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            activity.startActivityForResult(authIntent, requestCode);
        } catch (ActivityNotFoundException exc) {
            // Thrown when no installed app can handle the authorization intent. The failure is
            // reported to the activity instead of being thrown.
            activity.completeWithResult(false, activity.getString(R.string.c), null);
        } catch (Exception e) {
            activity.completeWithResult(false, activity.getString(R.string.d), null);
        }
    }

    /**
     * Sends an end-session request with the stored ID token as a hint and the same redirect URI,
     * so the server can end its session and return to the app. The response is read by
     * handleLogoutResponse.
     */
    protected void startLogout(Activity activity, int requestCode) {
        if (serviceConfig == null) {
            fetchConfiguration(valid -> ensureConfigThenLogout(activity, requestCode, valid));
            return;
        }
        AuthState authState = AuthStateStore.getInstance(appContext).getState();
        EndSessionRequest.Builder endSessionRequestBuilder = new EndSessionRequest.Builder(serviceConfig);
        EndSessionRequest request = endSessionRequestBuilder
                .setIdTokenHint(authState.getIdToken())
                .setPostLogoutRedirectUri(HttpApi.getRedirectUri())
                .build();
        AuthorizationService service = new AuthorizationService(activity.getApplicationContext());
        Intent endSessionIntent = service.getEndSessionRequestIntent(request);
        activity.startActivityForResult(endSessionIntent, requestCode);
    }

    /**
     * Sets the refresh flag when the token is missing or flagged, so AppAuth actually refreshes
     * and does not just return the current token. The callback runs once AppAuth finishes.
     */
    protected void refreshAuthState(final ResultCallback callback) {
        final AuthStateStore authStateStore = AuthStateStore.getInstance(appContext);
        final AuthState authState = authStateStore.getState();
        final AuthorizationService service = new AuthorizationService(appContext);

        // Kept so that a network failure can still report the token the caller already had.
        final String oldAccessToken = authState.getAccessToken();

        if (isTokenStale(authState)) {
            authState.setNeedsTokenRefresh(true);
        }

        authState.performActionWithFreshTokens(service, (accessToken, idToken, ex) -> {
            boolean valid;
            String token = oldAccessToken;
            // Error code 3 (network) keeps the old access token; any other error or success saves
            // the state and passes the new token, which is null after an error. Only a success is
            // valid.
            if (ex != null && ex.code == 3) {
                valid = false;
            } else {
                // save refreshed token
                authStateStore.setState(authState);
                valid = ex == null;
                token = accessToken;
            }
            // Disposed only inside the callback, because the service is in use until the refresh
            // completes.
            service.dispose();
            if (callback != null) {
                callback.onResult(valid, token);
            }
        });
    }

    /**
     * The AppAuth response and error are first recorded in the store, then the authorization code
     * is exchanged for tokens. A missing response, as on cancel or error, reports failure with no
     * token.
     */
    protected void handleAuthResponse(Intent intent, ResultCallback handler) {
        AuthStateStore authStateStore = AuthStateStore.getInstance(appContext);
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        if (response != null) {
            authStateStore.updateAuthorization(response, ex);
            AuthorizationService service = new AuthorizationService(appContext);
            service.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, exception) -> {
                service.dispose();
                handleTokenExchange(authStateStore, handler, tokenResponse, exception);
            });
        } else {
            if (handler != null) {
                handler.onResult(false, null);
            }
        }
    }

    /**
     * On success the stored state is replaced by an empty one that keeps only the last
     * registration response, so tokens are dropped but the client registration survives. An error
     * leaves the state untouched, and the handler gets false.
     */
    protected void handleLogoutResponse(Intent intent, ResultCallback handler) {
        EndSessionResponse response = EndSessionResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        AuthStateStore authStateStore = AuthStateStore.getInstance(appContext);
        if (ex == null) {
            AuthState authState = authStateStore.getState();
            AuthState authStateNew = new AuthState();
            if (authState.getLastRegistrationResponse() != null) {
                authStateNew.update(authState.getLastRegistrationResponse());
            }
            authStateStore.setState(authStateNew);
        }

        if (handler != null) {
            handler.onResult(ex==null, null);
        }
    }

    /**
     * Null while no configuration is loaded or when it has no discovery document; HttpApi then
     * uses its fixed endpoint.
     */
    protected Uri getUserInfoEndpoint() {
        if (serviceConfig != null && serviceConfig.discoveryDoc != null) {
            return serviceConfig.discoveryDoc.getUserinfoEndpoint();
        }
        return null;
    }

    /**
     * Reports whether the exchange succeeded, with the access token of the updated state.
     */
    private static void handleTokenExchange(AuthStateStore authStateStore, ResultCallback handler, TokenResponse tokenResponse, AuthorizationException exception) {
        final AuthState authState = authStateStore.updateToken(tokenResponse, exception);
        if (handler != null) {
            handler.onResult(exception == null, authState.getAccessToken());
        }
    }

    /**
     * The exact negation of isTokenStale: true only with a token that is not flagged for refresh.
     * Only the flag is read here, not an expiry time.
     */
    protected boolean isLoggedIn() {
        AuthState authState = AuthStateStore.getInstance(appContext).getState();
        if (authState.getAccessToken() != null && !authState.getNeedsTokenRefresh()) {
            return true;
        }
        return false;
    }

    protected boolean isRefreshNeeded() {
        AuthState authState = AuthStateStore.getInstance(appContext).getState();
        return isTokenStale(authState);
    }

    /**
     * Example: a state with a token but needsTokenRefresh set is stale, and so is a brand-new
     * empty state.
     */
    protected boolean isTokenStale(AuthState authState) {
        return authState.getAccessToken() == null || authState.getNeedsTokenRefresh();
    }

    protected String getAccessToken() {
        return AuthStateStore.getInstance(appContext).getState().getAccessToken();
    }

    /**
     * Drops tokens and registration alike by storing a brand-new state, unlike
     * handleLogoutResponse, which keeps the registration.
     */
    protected void clearAuthState() {
        AuthStateStore.getInstance(appContext).setState(new AuthState());
    }

    /**
     * valid is true only on a successful outcome, and accessToken may be null.
     */
    protected interface ResultCallback {
        void onResult(boolean valid, String accessToken);
    }
}
