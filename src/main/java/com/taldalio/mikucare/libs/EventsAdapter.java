/*
 * Fills in the platform and app version that every analytics event carries, without overwriting
 * values the event set itself.
 */
package com.taldalio.mikucare.libs;

import android.os.Bundle;

import com.taldalio.mikucare.BuildConfig;

/**
 * Adds the parameters every analytics event shares.
 */
final class EventsAdapter {

    private EventsAdapter() {
    }

    /**
     * Adds the platform and the app version to the event's own parameters and returns the same
     * bundle. A parameter the event already has keeps its value.
     */
    static Bundle enrich(Bundle params) {
        // The bundle is changed in place, so the caller's own Bundle gains these keys too.
        if (!params.containsKey("platform")) {
            params.putString("platform", "android");
        }
        if (!params.containsKey("app_version")) {
            params.putString("app_version", BuildConfig.VERSION_NAME);
        }
        return params;
    }
}
