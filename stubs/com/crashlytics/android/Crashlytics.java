package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service, which no registry here serves: each
 * reported exception is written to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
