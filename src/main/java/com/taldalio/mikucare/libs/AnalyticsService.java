/*
 * Wraps Firebase Analytics: the logEvent overloads all funnel into the three-argument form, which
 * flattens string and double parameters into a Bundle, passes it through EventsAdapter.enrich and
 * logs it; setUserId also tags Crashlytics reports.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * Handle interaction with analytics
 */
public class AnalyticsService {
    private final Context context;
    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsService(Context context) {
        // Keeps the application context, so a passed Activity is not held by this object.
        this.context = context.getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
    }

    public void logEvent(String event) {
        logEvent(event, null, null);
    }

    public void logEvent(String event, Map<String, String> map) {
        logEvent(event, map, null);
    }

    public void logEvent(String event, Map<String, String> stringMap, Map<String, Double> doubleMap) {
        Bundle param = new Bundle();

        if (stringMap != null) {
            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                // Spaces in keys become underscores, e.g. "device id" becomes "device_id"; a key
                // that maps to a name already in the Bundle replaces it, and doubles are added
                // after strings, so they win such clashes.
                param.putString(entry.getKey().replace(" ", "_"), entry.getValue());
            }
        }

        if (doubleMap != null) {
            for (Map.Entry<String, Double> entry : doubleMap.entrySet()) {
                param.putDouble(entry.getKey().replace(" ", "_"), entry.getValue());
            }
        }

        firebaseAnalytics.logEvent(event, EventsAdapter.enrich(param));
    }

    public void setUserProperty(String key, String value) {
        firebaseAnalytics.setUserProperty(key, value);
    }

    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public void logout() {
    }

}
