/*
 * A Timber tree that sends only ERROR and ASSERT logs to Crashlytics as recorded non-fatal
 * exceptions.
 */
package com.taldalio.mikucare.libs;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Reports errors logged through Timber to Crashlytics as non-fatal exceptions. Lower priorities
 * are not sent.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.ERROR;
    }

    /**
     * The logged throwable is reported as is; an error logged without one is reported as an
     * exception carrying the tag and message.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Example: Timber.tag("Net").e("timeout") is reported as Exception("Net: timeout"). With
        // no tag, the message alone is used.
        Throwable report = t != null ? t : new Exception(tag != null ? tag + ": " + message : message);
        FirebaseCrashlytics.getInstance().recordException(report);
    }
}
