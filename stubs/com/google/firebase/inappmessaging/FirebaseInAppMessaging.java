// Stand-in for Firebase In-App Messaging's FirebaseInAppMessaging (com.google.firebase.inappmessaging),
// whose campaigns come from a remote service. This one has no campaigns; it keeps the suppression flag.
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private volatile boolean suppressed;

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        this.suppressed = Boolean.TRUE.equals(suppressed);
    }

    public boolean areMessagesSuppressed() {
        return suppressed;
    }
}
