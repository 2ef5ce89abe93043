// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics), which
// uploads reports to a remote service. This one keeps the recorded exceptions in memory and prints
// them.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recorded = new CopyOnWriteArrayList<>();
    private volatile boolean collectionEnabled;
    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        // A null throwable is kept here, while Crashlytics ignores a null one with a logged
        // warning.
        recorded.add(throwable);
        System.out.println("FirebaseCrashlytics stand-in: recorded " + throwable + " (user " + userId + ")");
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    /** Stand-in member for tests: the exceptions recorded so far. */
    public List<Throwable> recordedExceptions() {
        return recorded;
    }
}
