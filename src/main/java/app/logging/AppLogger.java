/*
 * Logs an exception as a warning under the tag AppLogger and records it with Firebase Crashlytics.
 */
package app.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppLogger {

    public static void log(Exception e) {
        Log.w("AppLogger", e.getMessage(), e);
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
