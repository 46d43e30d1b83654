/*
 * Wraps one shared OkHttp client that builds GET or POST requests with merged headers and executes
 * them synchronously. All calls share one cookie store that accepts every cookie, so cookies set
 * by one response are sent on later requests to matching hosts. Requests come from newRequest or
 * buildRequest and are then passed to execute.
 */
package cz.dornetix.tools;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private final Map defaultHeaders = new HashMap<>();
    private final OkHttpClient client;
    private final CookieManager cookieManager;

    // Lazy-load singleton (thread safe)
    private static abstract class SingletonHolder {
        static final HttpClient instance = new HttpClient();
    }

    private HttpClient() {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // Connect and write time out after 10 seconds, reads after 30; an exceeded timeout
        // surfaces as an IOException from execute.
        client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Simplifikace - tato metoda jen připraví requesty a ostatní funkce ji využijí
     */
    public Request newRequest(String url, Map headers) {
        return buildRequest(url, null, headers);
    }

    /**
     * Vytvoření requestu - i s nahrávanými daty
     */
    public Request buildRequest(
            String url,
            RequestBody body,
            Map headers
    ) {
        Request.Builder builder =
                new Request.Builder().url(url);

        // Starts from a copy of defaultHeaders, so a caller entry replaces a default of the same
        // name without changing the shared map. For example, defaults {A=1} plus caller {A=2,
        // B=null} gives {A=2}, with B dropped.
        Map merged = new HashMap(defaultHeaders);

        if (headers != null) {
            for (Map.Entry e : (Iterable<Map.Entry>) headers.entrySet()) {
                // The casts assume String keys and values; anything else throws
                // ClassCastException.
                String k = (String) e.getKey();
                String v = (String) e.getValue();

                if (k != null && v != null) {
                    merged.put(k, v);
                }
            }
        }

        // hlavičky jen tehdy, pokud opravdu existují
        for (Map.Entry e : (Iterable<Map.Entry>) merged.entrySet()) {
            String k = (String) e.getKey();
            String v = (String) e.getValue();

            if (k != null && v != null) {
                builder.addHeader(k, v);
            }
        }

        // A body turns the request into a POST; without one the builder's default GET is used.
        if (body != null) {
            builder.post(body);
        }

        return builder.build();
    }

    /**
     * Obal na interní klienta — synchronní volání.
     */
    public Response execute(Request request) throws IOException {
        // Blocks the calling thread while the Firebase Performance wrapper executes the call and
        // records it; the caller must close the returned Response.
        return FirebasePerfOkHttpClient.execute(client.newCall(request));
    }

    public OkHttpClient getClient() {
        return client;
    }

}
