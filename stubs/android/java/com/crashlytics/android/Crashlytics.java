// Stand-in for Crashlytics (com.crashlytics.android), written from the app's callers: once started through
// Fabric.with, log lines and non-fatal exceptions go to logcat; before that they are dropped.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile boolean started;

    @Override
    protected void onStart(Context context) {
        started = true;
    }

    public static void log(int priority, String tag, String msg) {
        if (started) {
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void logException(Throwable throwable) {
        if (started && throwable != null) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }
}
