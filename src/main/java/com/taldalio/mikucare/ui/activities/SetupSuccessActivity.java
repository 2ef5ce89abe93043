/*
 * Done starts DashboardActivity with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK. Together
 * these empty the task first and leave the dashboard as its only screen, so no finish() call is
 * needed here: this screen is cleared along with the rest of setup.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;

/**
 * Last setup screen: Miku is ready, and Done returns to a fresh dashboard without the setup
 * screens behind it.
 */
public class SetupSuccessActivity extends MikuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_success);

        Button doneButton = findViewById(R.id.button_next);
        addDisposable(RxView.clicks(doneButton).subscribe(unit -> {
            Intent intent = new Intent(this, DashboardActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }));
    }
}
