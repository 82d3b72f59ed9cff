/*
 * Stand-in for the Firebase crash-report SDK, which cannot reach its servers here. It keeps the
 * collection switch; there is never a report to send.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void sendUnsentReports() {
        // reports are only gathered while collection is on, and none is gathered here
    }
}
