/*
 * Shows the static analytics help screen from its layout.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;

import com.taldalio.mikucare.R;

public class AnalyticsHelpActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_help);
    }

}
