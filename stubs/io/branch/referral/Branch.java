// Stand-in for the Branch SDK's Branch (io.branch.referral), which opens deep-link sessions with the
// Branch servers. This one keeps the application context and only logs; it opens no session.
package io.branch.referral;

import android.content.Context;

public class Branch {
    private static Branch instance;
    private static boolean logging;

    private final Context context;

    private Branch(Context context) {
        this.context = context;
    }

    public static void enableLogging() {
        logging = true;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        // A different application context replaces the instance here, while the SDK keeps the one
        // it first made.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Branch(context.getApplicationContext());
            if (logging) {
                System.out.println("Branch stand-in: instance for " + instance.context.getPackageName());
            }
        }
        return instance;
    }
}
