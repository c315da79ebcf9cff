package com.evletor.apps.android.ticketing.helpers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Timber tree that forwards DEBUG, WARN, ERROR and ASSERT logs to Crashlytics.
 */
public class CrashlyticsTree extends Timber.Tree {
    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";


    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Only VERBOSE and INFO are dropped; DEBUG still reaches Crashlytics.
        if (priority == Log.VERBOSE || priority == Log.INFO) {
            return;//VERBOSE and INFO logs are not sent to crashlytics
        }
        // Add log entry to Crashlytics with prepended tags
        Crashlytics.log(priority, Constants.LOG + tag, message); //TODO:fix tag
        // Record non-fatal exceptions
        if (t != null) {
            // This uses android.util.Log rather than Timber, so the line does not pass back
            // through this tree.
            Log.e(Constants.LOG, "CrashlyticsTree::Log:: printing a log exception to crashlytics log");
            Crashlytics.logException(t);
        }
    }
}
