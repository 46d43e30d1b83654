// Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfOkHttpClient.
// Only the members the app calls are present; the call runs as is, nothing is measured.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
