// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging.
// Only the members the app calls are present.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Registration token of this installation: a random id made once per process.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Firebase keeps one token across restarts.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
