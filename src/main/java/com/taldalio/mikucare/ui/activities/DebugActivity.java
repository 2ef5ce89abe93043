/*
 * Builds a screen of debug switches and actions, each wired both ways: RxBinding click streams
 * push a widget's new state into DebugViewModel, and the view model's observables push stored
 * values back into the widget. Destructive actions (resetting certs, clearing the keystore,
 * uploading logs) first show a confirm dialog whose buttonClicked stream makes the view model
 * call, and a separate subscription shows the outcome. Enabling logs, uploading logs and sending
 * email all go through checkPermissions, which below Android Q may ask for storage write
 * permission and then resumes the action in onRequestPermissionsResult by request code. Every
 * subscription is registered with addDisposable, and the view model gets onResume and onDestroy
 * from the matching lifecycle callbacks.
 */
package com.taldalio.mikucare.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.utils.IntentUtils;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.CarePlusViewModel;
import com.taldalio.mikucare.viewmodels.DebugViewModel;

import timber.log.Timber;

public class DebugActivity extends MikuActivity {
    /**
     * Assigned in onCreate and read by every listener and lifecycle hook below.
     */
    private DebugViewModel viewModel;

    @Override
    protected boolean isDebuggable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Has to exist before any widget wiring below, since each click handler and subscription
        // reads it.
        viewModel = new DebugViewModel(application());

        View resetCerts = findViewById(R.id.view_reset_certs);
        // A tap only opens a confirmation, and the reset runs only when the dialog reports the
        // positive button. The "App Certs Reset" message comes from the separate appCertsReset
        // subscription below, not from this handler.
        addDisposable(RxView.clicks(resetCerts).subscribe(v -> {
            MikuDialogFragment dialog = new MikuDialogFragment()
                    .setMessage("Are you sure you want to reset the app certs?")
                    .setPositiveButton("Reset")
                    .setNegativeButton("Cancel");
            // A new subscription is added for each dialog shown. A false emission from Cancel does
            // nothing.
            addDisposable(dialog.buttonClicked()
                    .subscribe(positive -> {
                        if (positive) {
                            viewModel.resetAppCerts();
                        }
                    }));
            dialog.show(getSupportFragmentManager(), "AlertDialog");
        }));
        // Shows a message-only dialog whenever the view model reports a reset, whatever started
        // it.
        addDisposable(viewModel.appCertsReset().subscribe(reset -> {
            new MikuDialogFragment()
                    .setMessage("App Certs Reset")
                    .show(getSupportFragmentManager(), "AlertDialog");
        }));

        View clearKeystore = findViewById(R.id.view_clear_keystore);
        addDisposable(RxView.clicks(clearKeystore).subscribe(v ->{
            MikuDialogFragment dialog = new MikuDialogFragment()
                    .setMessage("Are you sure you want to clear the keystore?")
                    .setPositiveButton("Clear")
                    .setNegativeButton("Cancel");
            addDisposable(dialog.buttonClicked()
                    .subscribe(positive -> {
                        if (positive) {
                            viewModel.clearKeystore();
                        }
                    }));
            dialog.show(getSupportFragmentManager(), "AlertDialog");
        }));
        addDisposable(viewModel.keystoreCleared().subscribe(cleared -> {
            new MikuDialogFragment()
                    .setMessage("Keystore Cleared")
                    .show(getSupportFragmentManager(), "AlertDialog");
        }));

        SwitchCompat s = findViewById(R.id.swich_ipv6);
        // The switch has already toggled itself by the time the click reaches this handler, so
        // isChecked() is the new value to store. The ipv6() subscription then writes the stored
        // value back into the switch.
        addDisposable(RxView.clicks(s).subscribe(o -> {
            viewModel.setIPv6(s.isChecked());
        }));
        addDisposable(viewModel.ipv6().subscribe(s::setChecked));

        SwitchCompat fps = findViewById(R.id.switch_fps);
        addDisposable(RxView.clicks(fps).subscribe(o -> {
            viewModel.setFPS(fps.isChecked());
        }));
        addDisposable(viewModel.fps().subscribe(fps::setChecked));

        SwitchCompat newUI = findViewById(R.id.switch_new_ui);
        // Reads the repository's current value once rather than subscribing. After that, the
        // switch only changes through the user's own taps.
        newUI.setChecked(viewModel.repository.newUI().getValue());
        addDisposable(RxView.clicks(newUI).subscribe(o -> {
            viewModel.setNewUI(newUI.isChecked());
        }));

        SwitchCompat testServer = findViewById(R.id.switch_test_server);
        addDisposable(RxView.clicks(testServer).subscribe(o -> {
            viewModel.setTestServer(testServer.isChecked());
        }));
        addDisposable(viewModel.testServer().subscribe(testServer::setChecked));

        SwitchCompat testSignalServer = findViewById(
                R.id.switch_test_signal_server);
        addDisposable(RxView.clicks(testSignalServer).subscribe(o -> {
            viewModel.setTestSignalServer(testSignalServer.isChecked());
        }));
        addDisposable(viewModel.testSignalServer().subscribe(testSignalServer::setChecked));

        SwitchCompat logFingerprints = findViewById(R.id.switch_log_fingerprints);
        addDisposable(RxView.clicks(logFingerprints).subscribe(o -> {
            viewModel.setLogFingerprints(logFingerprints.isChecked());
        }));
        addDisposable(viewModel.logFingerprints().subscribe(logFingerprints::setChecked));

        RadioButton rendezvousLocal = findViewById(R.id.radio_rendezvous_local);
        RadioButton rendezvousAuto = findViewById(R.id.radio_rendezvous_auto);
        RadioButton rendezvousRemote = findViewById(R.id.radio_rendezvous_remote);
        // One listener serves all three radio buttons and maps the tapped view's id to a mode
        // string. Any other id falls through to "auto".
        View.OnClickListener clickListener = v -> {
            String mode;
            switch (v.getId()) {
                case R.id.radio_rendezvous_local:
                    mode = "local";
                    break;
                case R.id.radio_rendezvous_remote:
                    mode = "remote";
                    break;
                case R.id.radio_rendezvous_auto:
                default:
                    mode = "auto";
                    break;
            }
            viewModel.setRendezvous(mode);
        };
        rendezvousLocal.setOnClickListener(clickListener);
        rendezvousAuto.setOnClickListener(clickListener);
        rendezvousRemote.setOnClickListener(clickListener);
        // Each button is set only when it differs from the wanted state. A mode other than the
        // three known strings leaves all three unchecked.
        addDisposable(viewModel.rendezvous().subscribe(mode -> {
            Timber.d("rendezvous changed: %s", mode);
            boolean isLocal = mode.equals("local");
            boolean isAuto = mode.equals("auto");
            boolean isRemote = mode.equals("remote");
            if (rendezvousLocal.isChecked() != isLocal)
                rendezvousLocal.setChecked(isLocal);
            if (rendezvousAuto.isChecked() != isAuto)
                rendezvousAuto.setChecked(isAuto);
            if (rendezvousRemote.isChecked() != isRemote)
                rendezvousRemote.setChecked(isRemote);

        }));

        SwitchCompat enableLogs = findViewById(R.id.switch_logs);
        addDisposable(viewModel.enableLogs().subscribe(enableLogs::setChecked));
        // Turning the switch on does not store the flag directly. It calls checkPermissions with
        // both flags false, which leads to setEnableLogs(true) once storage access is settled.
        // Turning it off stores false at once.
        addDisposable(RxView.clicks(enableLogs).subscribe(o ->  {
            if (enableLogs.isChecked()) {
                checkPermissions(false, false);
            } else {
                viewModel.setEnableLogs(false);
            }
        }));

        View uploadLogs = findViewById(R.id.view_upload_logs);
        addDisposable(RxView.clicks(uploadLogs).subscribe(v -> {
            MikuDialogFragment dialog = new MikuDialogFragment()
                    .setMessage("Are you sure you want to upload logs?")
                    .setPositiveButton("Upload")
                    .setNegativeButton("Cancel");
            // A positive answer starts the permission check in upload mode (second flag true), and
            // the upload itself runs in the view model.
            addDisposable(dialog.buttonClicked().subscribe(positive -> {
                if (positive) {
                    checkPermissions(false, true);
                }
            }));
            dialog.show(getSupportFragmentManager(), "AlertDialog");
        }));
        // The boolean picks the message: true for success, false for failure.
        addDisposable(viewModel.logsUploaded().subscribe(uploaded -> {
            MikuDialogFragment dialog;
            if (uploaded) {
                dialog = new MikuDialogFragment().setMessage("Logs Uploaded");
            } else {
                dialog = new MikuDialogFragment().setMessage("Error uploading logs");
            }
            dialog.show(getSupportFragmentManager(), "AlertDialog");
        }));

        ImageButton emailButton = findViewById(R.id.button_email);
        // Email starts in beginSendEmail, which may ask for permission first. The mail itself is
        // built only when composeEmail emits the data passed to IntentUtils.sendEmail.
        addDisposable(RxView.clicks(emailButton).subscribe(o -> {
            beginSendEmail();
        }));
        addDisposable(viewModel.composeEmail().subscribe(devices -> {
            IntentUtils.sendEmail(DebugActivity.this, devices);
        }));

        View getRendCert = findViewById(R.id.view_get_rendezvous_cert);
        addDisposable(RxView.clicks(getRendCert).subscribe(o -> {
            // Calls straight into the application's peer connection client, with no dialog or
            // result handling here.
            application().peerConnectionClient().getRendCert();
        }));

        View showLogFiles = findViewById(R.id.view_show_log_files);
        addDisposable(RxView.clicks(showLogFiles).subscribe(o -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
            builder.setSingleChoiceItems(CarePlusViewModel.Environment.Companion.stringArray(), 2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }));

        // Max and min are set before setValue, so the stored volume is placed against the final 0
        // to 10 range. Each change of the picker is stored immediately.
        NumberPicker webRTCVolumePicker = findViewById(R.id.webrtc_volume_setup);
        webRTCVolumePicker.setMaxValue(10);
        webRTCVolumePicker.setMinValue(0);
        webRTCVolumePicker.setValue(viewModel.webRTCVolume());
        webRTCVolumePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            viewModel.setWebRTCVolume(newVal);
        });

        View carePlusEnvSetup = findViewById(R.id.set_care_plus_env);
        TextView currentCarePlusEnvText = findViewById(R.id.set_care_plus_env_value);
        addDisposable(RxView.clicks(carePlusEnvSetup).subscribe(o -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
            // The preselected row is the current environment's ordinal, and a tap maps index i
            // back through Environment.values(). This only works if the string array lists entries
            // in the enum's declaration order. The dialog closes itself after storing the choice.
            builder.setSingleChoiceItems(CarePlusViewModel.Environment.Companion.stringArray(),
                    viewModel.currentCareplusEnv().getValue().ordinal(), (dialogInterface, i) -> {
                        viewModel.setCarePlusEnv(CarePlusViewModel.Environment.values()[i]);
                        dialogInterface.dismiss();
                    });
            AlertDialog carePlusDialog = builder.create();
            carePlusDialog.show();
        }));
        // The label shows the enum constant's name and updates on every change, including one made
        // through the dialog above.
        addDisposable(viewModel.currentCareplusEnv().subscribe(env -> {
            currentCarePlusEnvText.setText(env.name());
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super.onResume, so the view model hears of each return to the
        // foreground.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        // Runs before the superclass teardown, so the view model is notified while the activity
        // still exists.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow just closes this screen; other items go to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // request codes: 16 upload logs, 15 send email, 3 enable logging
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch needs a non-empty result with its first entry granted. A denial, or a
        // cancelled request with empty grantResults, runs nothing and drops the pending action.
        // Index 0 is the storage permission, because that is the only permission this activity
        // requests.
        if (requestCode == 16
                && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            viewModel.uploadLogs();
        }
        if (requestCode == 15
                && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            viewModel.sendEmail();
        }
        if (requestCode == 3
                && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            viewModel.setEnableLogs(true);
        }
    }

    // storage permission is only needed below Android Q before sending email, uploading or enabling logs
    private void checkPermissions(boolean isToSendEmail, boolean isToUploadLogs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                Timber.d("write external storage is true");
                // isToSendEmail takes precedence over isToUploadLogs, and with both false the call
                // means enable logging. For example, (false, true) uploads logs.
                if (isToSendEmail) {
                    viewModel.sendEmail();
                } else if (isToUploadLogs) {
                    viewModel.uploadLogs();
                } else {
                    viewModel.setEnableLogs(true);
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Reached when the system asks for a rationale, typically after an earlier denial.
                // Any button on this dialog leads on to the permission request, because the
                // emitted value is ignored.
                MikuDialogFragment dialog = new MikuDialogFragment()
                        .setMessage(getString(R.string.allow_access_storage_message));
                addDisposable(dialog.buttonClicked().subscribe(o -> {
                    requestWriteExternalStoragePermissions(isToSendEmail, isToUploadLogs);
                }));
                dialog.show(getSupportFragmentManager(), "PermissionDialog");
            } else {
                // No rationale is needed, so the request is made straight away.
                requestWriteExternalStoragePermissions(isToSendEmail, isToUploadLogs);
            }
        } else {
            // From Q on, the same precedence applies with no permission step.
            if (isToSendEmail) {
                viewModel.sendEmail();
            } else if (isToUploadLogs) {
                viewModel.uploadLogs();
            } else {
                viewModel.setEnableLogs(true);
            }
        }
    }

    /**
     * Uses the same precedence as checkPermissions. The chosen request code is the only thing
     * onRequestPermissionsResult has to resume the right action.
     */
    private void requestWriteExternalStoragePermissions(boolean isToSendEmail,
                                                        boolean isToUploadLogs) {
        Timber.d("request write external storage permissions");
        if (isToSendEmail) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    15);
        } else if (isToUploadLogs) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    16);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }
    }

    /**
     * Below Marshmallow there are no runtime permissions, so the email is sent at once. From M on
     * it goes through checkPermissions, which skips the prompt from Q on, so only M through P can
     * see a request.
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
}
