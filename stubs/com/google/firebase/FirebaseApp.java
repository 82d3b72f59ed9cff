/*
 * Stand-in for the Firebase core SDK, which needs its vendor's build plugin, config file and
 * servers. It only records that the app asked to be initialised.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
