/*
 * Shows an access code for one device and lets the user share it by text message. The device comes
 * as a parcelable intent extra and may be null. The view model generates the code on request and
 * publishes it to the code label, and emits it on sendCode when send is tapped, which opens a
 * messaging app with the code prefilled.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.viewmodels.DeviceAccessViewModel;

import timber.log.Timber;

public class DeviceAccessActivity extends MikuActivity {

    private DeviceAccessViewModel viewModel;

    private static final String TAG = "DeviceAccessActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_access);

        Bundle extras = getIntent().getExtras();
        Device device = null;
        if (extras != null) {
            device = extras.getParcelable("com.taldalio.mikucare.intent_device");
        }
        // device stays null when the intent has no extras, and the view model receives it as is.
        viewModel = new DeviceAccessViewModel(application(), device);

        Button generate = findViewById(R.id.button_generate);
        addDisposable(RxView.clicks(generate).subscribe(o ->
                viewModel.clickGenerateCode()));
        TextView code = findViewById(R.id.text_code);
        addDisposable(viewModel.code().subscribe(code::setText));

        Button send = findViewById(R.id.button_send);
        addDisposable(RxView.clicks(send).subscribe(o ->
                viewModel.clickSendCode()));
        addDisposable(viewModel.sendCode().subscribe(this::sendCode));

        TextView label = findViewById(R.id.text_name);
        addDisposable(viewModel.deviceName().subscribe( s ->
                label.setText(getString(R.string.device_access_label, s))));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void sendCode(String code) {
        Timber.tag(TAG).d("send code");
        String message = "Please use the following code to access your Miku from another device: " + code;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An smsto: URI with no number leaves the recipient to the user. If no app can handle it,
        // only an error is logged.
        intent.setData(Uri.parse("smsto:"));

        intent.putExtra("sms_body", message);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Timber.tag(TAG).e("cannot resolve activity");
        }
    }
}
