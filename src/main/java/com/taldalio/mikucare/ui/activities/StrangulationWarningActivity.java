/*
 * Shows a fixed screen whose only control is the OK button, which finishes the activity and
 * returns to the screen that opened it.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

/**
 * Static safety warning about cords near the crib, shown when sharing is skipped; OK closes it.
 */
public class StrangulationWarningActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strangulation_warning);

        addDisposable(RxView.clicks(findViewById(R.id.button_ok)).subscribe(o -> finish()));
    }
}
