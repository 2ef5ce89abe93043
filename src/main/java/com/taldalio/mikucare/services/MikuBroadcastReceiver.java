/*
 * Reacts to a broadcast whose action is exactly pause by asking the application to stop its
 * service; any other action, or none, is only logged.
 */
package com.taldalio.mikucare.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.mikucare.MikuApplication;

import timber.log.Timber;

public class MikuBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Miku received broadcast");

        final String action = intent.getAction();
        Timber.d("action: %s", action);

        if (action != null) {
            if (action.equals("pause")) {
                // The receiver's context is not assumed to be the application, so the instance is
                // fetched through getApplicationContext before the cast.
                MikuApplication mikuApplication = (MikuApplication) context.getApplicationContext();
                mikuApplication.stopService();
            }
        }
    }
}
