// Stand-in for Firebase Crashlytics (not served from Maven Central): only the members the app calls.
// Keys, messages and non-fatal exceptions go to logcat; nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean enabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (enabled) {
            Log.i("FirebaseCrashlytics", "key " + key + "=" + value);
        }
    }

    public void log(String message) {
        if (enabled) {
            Log.i("FirebaseCrashlytics", message);
        }
    }

    public void recordException(Throwable throwable) {
        if (enabled) {
            Log.w("FirebaseCrashlytics", "non-fatal", throwable);
        }
    }
}
