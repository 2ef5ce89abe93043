/*
 * Has no state or behaviour beyond what MikuActivity adds, so changes to the help content belong
 * in its layout.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;

import com.taldalio.mikucare.R;

/**
 * Static help screen for the no-movement alarm; it only inflates its layout.
 */
public class NoMovementHelpActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_movement_help);
    }
}
