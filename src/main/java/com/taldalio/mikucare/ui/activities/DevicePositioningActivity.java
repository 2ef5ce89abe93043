/*
 * Shows a setup screen for one device whose id comes from the intent, and lets the user mark the
 * crib by dragging four corners over live video. The view model drives the screen: its state
 * stream picks which of three panels is visible, and its corner stream moves the corners. It also
 * sends requests that the activity answers by handing back the drawn region or the video view.
 * Button clicks go to the view model. Its done signal closes the screen, and the lifecycle
 * callbacks are passed on to it.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.pipe.TextureViewRenderer;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.views.DrawView;
import com.taldalio.mikucare.viewmodels.DevicePositioningViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Marks the crib on the live picture of one device (extra intent_device, its id): instructions
 * first, then the live video with the four corners to drag, saved on "next".
 */
public class DevicePositioningActivity extends MikuActivity {
    private DevicePositioningViewModel viewModel;
    private TextureViewRenderer remoteVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_positioning);

        // If the extra is missing this is null, and it is passed on to the view model unchanged.
        String deviceId = getIntent().getStringExtra("com.taldalio.mikucare.intent_device");
        // Defaults to false, so a caller that leaves the flag out gets a plain finish when done.
        boolean pairingNewDevice = getIntent().getBooleanExtra("com.taldalio.mikucare.pairing_new_device", false);

        viewModel = new DevicePositioningViewModel(application(), deviceId);

        remoteVideoView = findViewById(R.id.surface_view);
        DrawView drawView = findViewById(R.id.draw_view);
        View information = findViewById(R.id.view_information);
        View video = findViewById(R.id.view_video);
        View error = findViewById(R.id.view_error);

        addDisposable(viewModel.state()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // Each panel is visible only for its own state constant, so a state matching
                    // none of the three hides all of them.
                    information.setVisibility(state == DevicePositioningViewModel.POSITIONING_STATE_INIT ? View.VISIBLE : View.GONE);
                    video.setVisibility(state == DevicePositioningViewModel.POSITIONING_STATE_ACTIVE ? View.VISIBLE : View.GONE);
                    error.setVisibility(state == DevicePositioningViewModel.POSITIONING_STATE_ERROR ? View.VISIBLE : View.GONE);
                }));

        // Only corners the device has marked valid replace the default rectangle.
        addDisposable(viewModel.cribCorners()
                .filter(cribCorners -> cribCorners.valid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cribCorners -> drawView.setCorners(new PointF[]{
                        cribCorners.corner1, cribCorners.corner2, cribCorners.corner3, cribCorners.corner4})));

        // The view model only signals. The saved region is whatever rectangle the DrawView holds
        // at that moment. These three subscriptions have no observeOn, so they run on whichever
        // thread the view model emits on.
        addDisposable(viewModel.getROI().subscribe(o -> viewModel.saveROI(drawView.getROI())));
        addDisposable(viewModel.displayInvalid().subscribe(o -> showInvalidDialog()));
        // The video view is also handed over on every resume, so the view model can get it by
        // either route.
        addDisposable(viewModel.getRemoteVideoView().subscribe(o -> viewModel.setRemoteVideoView(remoteVideoView)));

        addDisposable(RxView.clicks(findViewById(R.id.button_position_camera)).subscribe(o -> viewModel.clickPositionCamera()));
        addDisposable(RxView.clicks(findViewById(R.id.button_watch_video)).subscribe(o -> viewModel.clickWatchVideo()));
        addDisposable(RxView.clicks(findViewById(R.id.button_next)).subscribe(o -> viewModel.clickNext()));

        addDisposable(viewModel.done()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // When a new device is being paired, the success screen is started before this
                    // one finishes. When an existing device is repositioned, finishing just
                    // returns to the previous screen.
                    if (pairingNewDevice) {
                        startActivity(new Intent(this, SetupSuccessActivity.class));
                    }
                    finish();
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view model is resumed first and only then given the video view.
        viewModel.onResume();
        viewModel.setRemoteVideoView(remoteVideoView);
    }

    @Override
    protected void onPause() {
        // The view model is paused before the activity's own pause runs.
        viewModel.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * A new dialog is created each time displayInvalid emits. Its tag names it in the fragment
     * manager.
     */
    private void showInvalidDialog() {
        new MikuDialogFragment()
                .setMessage("Drag the corners to the edges of the crib mattress.")
                .setPositiveButton(getString(android.R.string.ok))
                .show(getSupportFragmentManager(), "InvalidRoiDialog");
    }
}
