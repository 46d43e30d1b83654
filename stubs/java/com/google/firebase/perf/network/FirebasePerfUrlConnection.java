// Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfUrlConnection.
// Only the members the app calls are present; the connection is handed back as is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
