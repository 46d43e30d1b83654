// Stand-in for Firebase's com.google.firebase.FirebaseApp (no registry here serves Firebase).
// Only the members the app calls are present.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    /**
     * Sets up the default app once per process and returns it.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Firebase returns null when the app's resources hold no options.
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
