// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics), which reports
// to a remote service. This one keeps the events and user properties in memory and prints each one.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();
    private final Map<String, String> userProperties = new ConcurrentHashMap<>();
    private volatile String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Every name is kept and printed, while Firebase Analytics drops events whose names break
        // its naming rules, such as reserved prefixes.
        events.add(new Pair<>(name, params));
        System.out.println("FirebaseAnalytics stand-in: event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public void setUserId(String id) {
        userId = id;
    }

    /** Stand-in member for tests: the events logged so far, oldest first. */
    public List<Pair<String, Bundle>> loggedEvents() {
        return events;
    }
}
