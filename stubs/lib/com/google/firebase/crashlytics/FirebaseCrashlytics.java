// Stand-in for Firebase Crashlytics, which no registry here serves. There is no crash-report
// service here either, so messages and exceptions go to logcat (android.util.Log) instead.
package com.google.firebase.crashlytics;

import android.util.Log;
import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(@NonNull String message) {
        Log.i(TAG, message);
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
