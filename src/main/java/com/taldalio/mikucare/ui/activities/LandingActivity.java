/*
 * Two buttons open LoginActivity or SignUpActivity without finishing this screen, so Back returns
 * here from either. The view model is created in onCreate and, in this code, used only to be told
 * of onDestroy before the superclass runs.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.viewmodels.LandingViewModel;

/**
 * Welcome screen for a signed-out user, leading to log in or sign up.
 */
public class LandingActivity extends MikuActivity {
    private LandingViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        viewModel = new LandingViewModel(application());

        addDisposable(
                RxView.clicks(findViewById(R.id.button_login))
                        .subscribe((o) -> startActivity(new Intent(this, LoginActivity.class)))
        );

        addDisposable(
                RxView.clicks(findViewById(R.id.button_sign_up))
                        .subscribe((o) -> startActivity(new Intent(this, SignUpActivity.class)))
        );
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
