/*
 * Has no layout of its own. It waits for the view model's sign-in state, stores any deep-link
 * data, then starts the dashboard or the landing screen and finishes. The sign-in state comes from
 * the application's token stream: a token signs the view model in, and an error signs it out. Each
 * isSignedIn emission repeats the link handling and starts a screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldalio.mikucare.viewmodels.MainViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Launcher and deep-link entry: sends a signed-in user to the dashboard and anyone else to the
 * landing screen, keeping an invitation or Care+ link's data for the screens that follow.
 */
public class MainActivity extends MikuActivity {
    private static final String TAG = "MainActivity";

    private MainViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new MainViewModel(application());

        // The link is stored only once the sign-in state is known, because signing out clears the
        // stored preferences, invitation included.
        addDisposable(viewModel.isSignedIn().subscribe(signedIn -> {
            handleDeepLink(getIntent().getData());
            if (signedIn) {
                startNextActivity(DashboardActivity.class);
            } else {
                startNextActivity(LandingActivity.class);
            }
        }));

        // Cognito hands out tokens only to a signed-in user, so a token means a Cognito session.
        addDisposable(application().cognitoToken()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> viewModel.signIn(), e -> viewModel.signOut()));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * An invitation link carries id and otp; a Care+ link carries page, id and deviceId.
     */
    private void handleDeepLink(Uri data) {
        // An opaque URI such as mailto:x has no query to read, and getQueryParameter throws on
        // one, so such links are ignored.
        if (data == null || data.isOpaque()) {
            return;
        }
        Timber.tag(TAG).d("deep link: %s", data);
        String id = data.getQueryParameter("id");
        String otp = data.getQueryParameter("otp");
        String page = data.getQueryParameter("page");
        // otp decides the case, so a link carrying both otp and page counts as an invitation; id
        // may be null in either branch.
        if (otp != null) {
            viewModel.clickInvite(id, otp);
        } else if (page != null) {
            viewModel.clickCarePlus(page, id, data.getQueryParameter("deviceId"));
        }
    }

    private void startNextActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
        // finish removes this entry screen so Back from the next screen does not return to it.
        finish();
    }
}
