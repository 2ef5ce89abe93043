/*
 * Bridges JavaScript on a web page to the app's AnalyticsService. logEvent splits the page's JSON
 * parameters into a text map and a number map before passing them on. setUserProperty passes
 * straight through.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

/**
 * Lets pages in a web view log analytics events. Pages call
 * AnalyticsWebInterface.logEvent(name, JSON.stringify(params)) and
 * AnalyticsWebInterface.setUserProperty(name, value).
 */
public class AnalyticsWebInterface {

    private final AnalyticsService analyticsService;

    public AnalyticsWebInterface(Context context) {
        analyticsService = new AnalyticsService(context);
    }

    /**
     * Number parameters are logged as numbers, everything else as text. Parameters that are not
     * a JSON object are logged as an event without parameters.
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Timber.d("web analytics event: %s", name);
        // Both maps are passed even when empty, so the event is logged whatever the parameters
        // are.
        Map<String, String> strings = new HashMap<>();
        Map<String, Double> numbers = new HashMap<>();
        if (jsonParams != null) {
            try {
                JSONObject params = new JSONObject(jsonParams);
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Example: {"step":2,"screen":"home","skip":null} gives numbers step=2.0 and
                    // strings screen=home. The JSON null is dropped.
                    Object value = params.get(key);
                    if (value instanceof Number) {
                        numbers.put(key, ((Number) value).doubleValue());
                    } else if (value != JSONObject.NULL) {
                        // Booleans, arrays and nested objects are logged as their JSON text; true
                        // becomes "true".
                        strings.put(key, value.toString());
                    }
                }
            } catch (JSONException e) {
                // Only parsing can fail here, and it fails before any key is read, so the event is
                // logged with both maps empty.
                Timber.e("web analytics params are not a JSON object: %s", e.getLocalizedMessage());
            }
        }
        analyticsService.logEvent(name, strings, numbers);
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        analyticsService.setUserProperty(name, value);
    }
}
