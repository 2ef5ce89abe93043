/*
 * Shows details of one device passed in the intent and offers actions on it: removal, sharing
 * access, editing its profile and opening positioning. DeviceDetailViewModel observables are moved
 * to the main thread and fill the labels. The hostname and version feed NsdHelper, whose resolved
 * services are passed back to viewModel.connect. Discovery runs between onResume and onPause, and
 * the profile screen is started for a result so the device it returns can update the view model.
 * Removal is a round trip: the view model asks for a prompt, the dialog confirms, and
 * deviceRemoved closes the screen.
 */
package com.taldalio.mikucare.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Crypto;
import com.taldalio.mikucare.libs.NsdHelper;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceState;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.viewmodels.DeviceDetailViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DeviceDetailActivity extends MikuActivity {
    private DeviceDetailViewModel viewModel;
    /**
     * Created and initialised in onCreate; discovery is started in onResume and stopped in
     * onPause.
     */
    private NsdHelper nsdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        Bundle extras = getIntent().getExtras();
        Device device = null;
        if (extras != null) {
            device = extras.getParcelable("com.taldalio.mikucare.intent_device");
        }

        viewModel = new DeviceDetailViewModel(application(), device);
        // initializeNsd runs before the subscriptions below feed it a service name and version,
        // and before discovery starts in onResume.
        nsdHelper = new NsdHelper(this);
        nsdHelper.initializeNsd();
        // Null hostnames are skipped, so the service name is only set once a real value arrives.
        addDisposable(viewModel.hostname()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (nsdHelper != null && s != null) {
                        nsdHelper.setServiceName(s);
                    }
                }));

        addDisposable(viewModel.deviceVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(version -> {
                    if (nsdHelper != null && version != null) {
                        nsdHelper.setDeviceVersion(version);
                    }
                }));

        TextView serialNumberText = findViewById(R.id.text_serial_number);
        addDisposable(viewModel.deviceId()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(serialNumberText::setText));

        TextView babyNameText = findViewById(R.id.text_baby_name);
        addDisposable(viewModel.subjectName()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(babyNameText::setText));

        View removeDevice = findViewById(R.id.view_remove_device);
        addDisposable(RxView.clicks(removeDevice).subscribe(o ->
                viewModel.promptRemoveDevice()));
        addDisposable(viewModel.showPrompt()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleShowRemoveDeviceDialog));
        addDisposable(viewModel.deviceRemoved().subscribe(b ->
                handleDeviceRemoved()));

        // Resolved entries without a service are dropped, and each remaining service is handed to
        // viewModel.connect.
        addDisposable(nsdHelper.serviceResolved()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(serviceInfo -> serviceInfo.service != null)
                .map(serviceInfo -> serviceInfo.service)
                .subscribe(viewModel::connect));

        TextView firmware = findViewById(R.id.text_firmware);
        View access = findViewById(R.id.view_device_access);
        addDisposable(RxView.clicks(access).subscribe(o ->
                viewModel.clickDeviceAccess()));
        addDisposable(viewModel.startDeviceAccessActivity().subscribe(this::startDeviceAccessActivity));
        View profile = findViewById(R.id.view_profile);
        addDisposable(RxView.clicks(profile).subscribe(o ->
                viewModel.clickProfile()));
        TextView wifiNetwork = findViewById(R.id.text_wifi_network);
        TextView signalStrength = findViewById(R.id.text_signal_strength);
        TextView lastHealthCheck = findViewById(R.id.text_last_health_check);
        TextView macAddress = findViewById(R.id.text_mac_address);
        View devicePositioning = findViewById(R.id.view_device_positioning);
        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        addDisposable(viewModel.showDevicePositining()
                .subscribe(visibility -> {
                    if (visibility) {
                        devicePositioning.setVisibility(View.VISIBLE);
                    } else {
                        devicePositioning.setVisibility(View.GONE);
                    }
                }));
        // A lambda cannot capture device because it is reassigned above, so this copy is captured
        // instead. Taps do nothing when no device came with the intent.
        Device intentDevice = device;
        addDisposable(RxView.clicks(devicePositioning).subscribe(o -> {
            if (intentDevice != null) startDevicePositioningActivity(intentDevice);
        }));
        // Only disconnection is handled here: connected emissions are filtered out, and the
        // network label is filled from the device state below.
        addDisposable(viewModel.isConnected()
                .filter(connected -> !connected)
                .subscribe(connected ->
                    wifiNetwork.setText(
                            getString(R.string.device_detail_not_connected))));
        // Shared source for the three subscriptions below. It keeps only details that carry a
        // state, and each subscriber adds its own null filter.
        Observable<DeviceState> deviceState = viewModel.deviceDetails()
                .filter(details -> details.state != null)
                .map(details -> details.state);
        // lastHealthCheck is in seconds and is converted to milliseconds for DateTime; for
        // example, 1,000 seconds becomes 1,000,000 ms. It is formatted in the default time zone as
        // month.day.year followed by 12-hour time.
        addDisposable(deviceState
                .map(state ->
                        TimeUnit.SECONDS.toMillis(state.lastHealthCheck))
                .map(DateTime::new)
                .map(dateTime -> dateTime.toString("MM.dd.yy h:mm a"))
                .subscribe(lastHealthCheck::setText));
        // The text and the colour both come from signalLevel but use different cut-offs. For
        // example, -62 reads as moderate text in the middle, gold colour. The SSID passes through
        // Crypto.cleanUtf8 before it is shown.
        addDisposable(deviceState
                .filter(state -> state.connectivity != null)
                .subscribe(state -> {
                    signalStrength.setText(
                            getSignalStrengthText(state.connectivity.signalLevel));
                    signalStrength.setTextColor(
                            getSignalStrengthColor(state.connectivity.signalLevel));
                    macAddress.setText(state.connectivity.mac);
                    wifiNetwork.setText(Crypto.cleanUtf8(state.connectivity.ssid));
                }));
        addDisposable(deviceState
                .filter(state -> state.version != null)
                .map(state -> state.version)
                .subscribe(version ->
                        firmware.setText(version.mikuVersion)));
        // Emits the device whose profile should be edited; see startAddYourBabyActivity.
        addDisposable(viewModel.startAddYourBabyActivity()
                .subscribe(this::startAddYourBabyActivity));

    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.onResume();
        // Discovery runs only while the screen is in the foreground, and onPause stops it before
        // calling the superclass.
        if (nsdHelper != null) {
            nsdHelper.discoverServices();
        }
    }

    @Override
    protected void onPause() {
        if (nsdHelper != null) {
            nsdHelper.stopDiscovery();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // request code 8: returning from AddYourBabyActivity with an updated device
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the profile screen (request code 8) that carries data
        // updates the view model. Cancelling leaves the current device unchanged.
        if (requestCode == 8
                && resultCode == Activity.RESULT_OK && data != null) {
            Device device = data.getParcelableExtra("com.taldalio.mikucare.intent_device");
            viewModel.updateDevice(device);
        }
    }

    /*
    Dialogs
     */
    private void handleShowRemoveDeviceDialog(boolean isMiku) {
        // isMiku chooses between a titled dialog with an explanatory message and a message-only
        // dialog that reuses the title text. In both cases only the positive button removes the
        // device.
        MikuDialogFragment dialog = new MikuDialogFragment();
        if (isMiku) {
            dialog.setTitle(getString(R.string.device_detail_remove_device_dialog_title));
            dialog.setMessage(getString(R.string.device_detail_remove_device_dialog_message));
        } else {
            dialog.setMessage(getString(R.string.device_detail_remove_device_dialog_title));
        }
        dialog.setPositiveButton(getString(android.R.string.ok));
        dialog.setNegativeButton(getString(android.R.string.cancel));
        addDisposable(dialog.buttonClicked()
                .filter(positive -> positive)
                .subscribe(positive -> viewModel.removeDevice()));
        dialog.show(getSupportFragmentManager(), "RemoveDeviceDialog");
    }

    /**
     * Closing the screen is the whole response once the view model reports the removal.
     */
    private void handleDeviceRemoved() {
        finish();
    }

    /**
     * Bands are checked from strongest down with strict greater-than, so a value equal to a
     * cut-off falls to the weaker band. For example, -50 is moderate, -65 is weak and -75 is
     * unreliable.
     */
    private String getSignalStrengthText(float signalStrength) {
        if (signalStrength > -50) {
            return getString(R.string.wifi_signal_strength_strong);
        } else if (signalStrength > -65) {
            return getString(R.string.wifi_signal_strength_moderate);
        } else if (signalStrength > -75) {
            return getString(R.string.wifi_signal_strength_weak);
        } else {
            return getString(R.string.wifi_signal_strength_unreliable);
        }
    }

    /**
     * Uses coarser bands than the text: above -60 is green, above -80 is gold, otherwise pink. For
     * example, -55 shows green while its text reads moderate.
     */
    private int getSignalStrengthColor(float signalStrength) {
        if (signalStrength > -60) {
            return ContextCompat.getColor(this, R.color.green2);
        } else if (signalStrength > -80) {
            return ContextCompat.getColor(this, R.color.gold4);
        } else {
            return ContextCompat.getColor(this, R.color.pink2);
        }
    }

    /**
     * Passes the whole parcelable device, which DeviceAccessActivity reads back from the same
     * extra key.
     */
    private void startDeviceAccessActivity(Device device) {
        Intent intent = new Intent(this, DeviceAccessActivity.class)
                .putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }

    /**
     * Unlike the access screen, this passes only the device id under the device key, along with a
     * flag saying this is not a new pairing. Request code 8 lets onActivityResult pick up the
     * device that comes back.
     */
    private void startAddYourBabyActivity(Device device) {
        Intent intent = new Intent(this, AddYourBabyActivity.class)
                .putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId())
                .putExtra("com.taldalio.mikucare.pairing_new_device", false);
        startActivityForResult(intent, 8);
    }

    /**
     * Sends the same id and not-new-pairing extras as the profile screen, but expects no result.
     */
    private void startDevicePositioningActivity(Device device) {
        Intent intent = new Intent(this, DevicePositioningActivity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId());
        intent.putExtra("com.taldalio.mikucare.pairing_new_device", false);
        startActivity(intent);
    }
}
