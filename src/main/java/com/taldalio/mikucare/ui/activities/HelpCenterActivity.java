/*
 * Runs a help screen that shows phone details and offers support email, a support call, a log
 * collection switch, a network speed test link and a subscription page. Both sending email and
 * turning logs on go through checkPermissions. On Android 10 and above it acts at once; below that
 * it checks the storage write permission and, when that is missing, requests it, after a rationale
 * dialog if Android asks for one. A granted request comes back to onRequestPermissionsResult. The
 * view model is created in onCreate and told about resume and destroy.
 */
package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.utils.IntentUtils;
import com.taldalio.mikucare.libs.utils.RemoteConfigManager;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.HelpCenterViewModel;

import timber.log.Timber;

public class HelpCenterActivity extends MikuActivity {
    private HelpCenterViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_center);

        viewModel = new HelpCenterViewModel(application());

        TextView version = findViewById(R.id.text_version);
        version.setText("1.4.1 (526)");

        ImageButton buttonEmail = findViewById(R.id.button_email);
        addDisposable(RxView.clicks(buttonEmail).subscribe(unit -> beginSendEmail()));
        // After sendEmail, the view model emits device data here, and IntentUtils builds the email
        // from it.
        addDisposable(viewModel.composeEmail().subscribe(devices -> IntentUtils.sendEmail(this, devices)));

        ImageButton callPhone = findViewById(R.id.button_call);
        callPhone.setOnClickListener(view -> startPhoneIntent());

        TextView disclaimer = findViewById(R.id.text_disclaimer);
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        TextView terms = findViewById(R.id.text_terms);
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        SwitchCompat logsSwitch = findViewById(R.id.switch_logs);

        addDisposable(viewModel.enableLogs().subscribe(logsSwitch::setChecked));

        // Turning the switch on goes through the permission check with forceEnableLogs true and no
        // email; turning it off disables logs directly with forceEnableLogs true.
        addDisposable(RxView.clicks(logsSwitch).subscribe(unit -> {
            if (logsSwitch.isChecked()) {
                checkPermissions(false, true);
            } else {
                viewModel.setEnableLogs(false, true);
            }
        }));

        TextView textPhone = findViewById(R.id.text_phone);
        String phoneModel = Build.MODEL;
        String phoneManufacturer = Build.MANUFACTURER;
        // Capitalizes the first letter of the manufacturer, for example "samsung" becomes
        // "Samsung".
        phoneManufacturer = phoneManufacturer.substring(0, 1).toUpperCase() + phoneManufacturer.substring(1);
        textPhone.setText(phoneManufacturer + " " + phoneModel);

        View viewSpeedTest = findViewById(R.id.view_speed_test);
        addDisposable(RxView.clicks(viewSpeedTest).subscribe(unit -> speedTest()));

        addDisposable(RxView.clicks(findViewById(R.id.manage_miku_management)).subscribe(view -> this.manageMikuManagementClick()));
    }

    private void manageMikuManagementClick() {
        // Passes null to the inherited launchSubscriptionPage.
        launchSubscriptionPage(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Timber.d("on request permission result requestCode=%s grantResults=%s", requestCode, grantResults);
        // Only request code 3 is handled. A grant enables logs with forceEnableLogs false; a
        // denial or an empty result changes nothing.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_ENABLE_LOGS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("permission granted");
                    viewModel.setEnableLogs(true, false);
                }
            }
        }
    }

    /**
     * From Android 6 on, runtime permissions apply, so the email goes through checkPermissions
     * with sendEmail true, which also enables logs. Older versions send directly.
     */
    private void beginSendEmail() {
        Timber.d("begin send email");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Timber.d("need to check permissions");
            checkPermissions(true, false);
        } else {
            viewModel.sendEmail();
        }
    }

    private void startPhoneIntent() {
        viewModel.startPhone();
        Timber.d("call phone number");
        Uri callUri = Uri.parse("tel:15555550100");
        Intent intent = new Intent(Intent.ACTION_DIAL).setData(callUri);
        // Dials only when some activity can handle ACTION_DIAL, which avoids a crash on devices
        // without a dialer.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Shared by requestPermissions and onRequestPermissionsResult to match the answer to this
     * request.
     */
    private static final int WRITE_EXTERNAL_STORAGE_ENABLE_LOGS = 3;
    private void checkPermissions(boolean sendEmail, boolean forceEnableLogs) {
        Timber.d("check permissions: %s", sendEmail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewModel.setEnableLogs(true, forceEnableLogs);
            if (sendEmail) {
                viewModel.sendEmail();
            }
        } else {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Timber.d("write external storage is not granted");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Timber.d("show explanation");
                    // The click value is ignored, so any button in the rationale dialog goes on to
                    // the permission request.
                    MikuDialogFragment permissionDialog = new MikuDialogFragment().setMessage(getString(R.string.allow_access_storage_message));
                    addDisposable(permissionDialog.buttonClicked().subscribe(o -> requestWriteExternalStoragePermissions()));
                    permissionDialog.show(getSupportFragmentManager(), "PermissionDialog");
                } else {
                    // no explanation needed
                    Timber.d("no explanation needed");
                    requestWriteExternalStoragePermissions();
                }
            } else {
                Timber.d("write external storage permission is granted");
                viewModel.setEnableLogs(true, forceEnableLogs);
                if (sendEmail) {
                    viewModel.sendEmail();
                }
            }
        }
    }

    private void requestWriteExternalStoragePermissions() {
        Timber.d("request write external storage permissions");
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_EXTERNAL_STORAGE_ENABLE_LOGS);
    }

    /**
     * The URL comes from remote config and opens in whatever app handles ACTION_VIEW for it.
     */
    private void speedTest() {
        viewModel.onSpeedTestClick();
        String networkUrl = RemoteConfigManager.Companion.getInstance().networkTestUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(networkUrl)));
    }
}
