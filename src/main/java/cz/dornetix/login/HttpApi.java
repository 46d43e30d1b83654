/*
 * Performs the authenticated user info request for the session. It resolves the endpoint from the
 * AuthSession discovery configuration, builds a bearer-token request and runs it synchronously on
 * one shared OkHttp client with a shared cookie store, returning the body only for status 200. It
 * also derives the app's custom-scheme redirect URI from CNCSession.schemeHost.
 */
package cz.dornetix.login;

import android.net.Uri;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

abstract class HttpApi {
    private final static int[] statusCodes = new int[]{0, 4, 9};

    private static CookieManager cookieManager;
    private static OkHttpClient httpClient;

    /**
     * Built from CNCSession.schemeHost, so it only gives the right value after init has set it.
     */
    static Uri getRedirectUri() {
        return Uri.parse("cnclogin://" + CNCSession.schemeHost);
    }

    /**
     * Blocking call, so it must not run on the main thread. Any exception or any status other than
     * 200 gives null.
     */
    static String fetchUserInfoJson(String accessToken) {
        final AuthSession authSession = CNCSession.getInstance().getAuthSession();
        Uri userInfoUri = authSession.getUserInfoEndpoint();
        // getUserInfoEndpoint gives the user info endpoint of the discovery document; without one a
        // fixed endpoint is used.
        final String userInfoEndpoint = userInfoUri != null ? userInfoUri.toString() : "https://sso.example/connect/userinfo";

        final Request request = buildUserInfoRequest(userInfoEndpoint, accessToken);
        final ApiResponse response = executeRequest(request);
        // An error status carries no user info, so its body is not passed on.
        return response != null && response.getStatusCode() == 200 ? response.getData() : null;
    }

    /**
     * Any exception, including timeouts and I/O errors, yields null. The body is read in full
     * before the response is closed.
     */
    private static ApiResponse executeRequest(Request request) {
        DebugLog.log("Do API Request: " + request.url() + ", " + request.method());
        ApiResponse res;
        try {
            OkHttpClient httpClient = HttpApi.getHttpClient();
            Response response = httpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            String result = responseBody != null ? responseBody.string() : null;
            response.close();
            res = ApiResponse.create(response.code(), null, result);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    private static Request buildUserInfoRequest(String url, String accessToken) {
        return buildRequest(url, null, accessToken);
    }

    /**
     * Without a body the request is a GET; with a body it is a POST.
     */
    private static Request buildRequest(String url, RequestBody body, String accessToken) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + accessToken);
        if (body != null) {
            requestBuilder.post(body);
        }
        return requestBuilder.build();
    }

    /**
     * Created once and accepting all cookies, so cookies persist across requests for the life of
     * the process.
     */
    static synchronized CookieManager getCookieManager() {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    /**
     * Synchronized lazy creation, so every caller shares one client and its connection pool.
     */
    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(getCookieManager()))
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return httpClient;
    }
}
