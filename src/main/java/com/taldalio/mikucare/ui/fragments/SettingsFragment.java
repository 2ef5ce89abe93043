/*
 * Builds the settings menu. Each row gets an icon, a label and a click action, and rows that need
 * a device send the click through SettingsViewModel, which emits the Device that the matching
 * start method turns into an Intent. View model streams also drive the rows: ownership shows the
 * shared-users row, the device stream hides device-only rows, the vitals stream enables
 * notifications and the OTA stream shows a child OtaFragment. Two subscriptions write the users
 * row's visibility, so isOwner carries the latest ownership value between them.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Baby;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.activities.AllowAccessActivity;
import com.taldalio.mikucare.ui.activities.DeviceDetailActivity;
import com.taldalio.mikucare.ui.activities.DeviceStep2Activity;
import com.taldalio.mikucare.ui.activities.GeneralSettingsActivity;
import com.taldalio.mikucare.ui.activities.NotificationSettingsActivity;
import com.taldalio.mikucare.ui.activities.SharedUserSettingsActivity;
import com.taldalio.mikucare.ui.activities.WifiNetworksActivity;
import com.taldalio.mikucare.ui.views.FragmentSettingsItemView;
import com.taldalio.mikucare.viewmodels.SettingsViewModel;

import timber.log.Timber;

public class SettingsFragment extends MikuFragment {

    private SettingsViewModel viewModel;

    /**
     * Holds the last value from isDeviceOwner. It stays false until that stream emits, so until
     * then the hasDevice handler keeps the users row hidden.
     */
    private boolean isOwner;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("settings fragment on create");
        this.viewModel = new SettingsViewModel(this.application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("settings fragment on create view");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // general
        FragmentSettingsItemView general = view.findViewById(R.id.view_general);
        // General and notification settings open directly, without going through the view model.
        general.setData(R.drawable.ic_settings_general, R.string.settings_general, v -> {
            startGeneralSettingsActivity();
        });

        // wifi
        FragmentSettingsItemView wifi = view.findViewById(R.id.view_wifi_setup);
        wifi.setData(R.drawable.ic_settings_wifi, R.string.settings_wifi_setup, v -> {
            viewModel.clickWifiSetup();
        });
        // The click only informs the view model; the activity starts when the view model emits the
        // Device to use.
        addDisposable(viewModel.startWifiSetupActivity().subscribe(this::startWifiSetupActivity));

        // device info
        FragmentSettingsItemView deviceInfo = view.findViewById(R.id.view_device);
        deviceInfo.setData(R.drawable.ic_settings_device, R.string.settings_device, v -> {
            viewModel.clickDeviceSettings();
        });
        addDisposable(viewModel.startDeviceSettingsActivity().subscribe(this::startDeviceSettingsActivity));

        // users
        FragmentSettingsItemView users = view.findViewById(R.id.view_shared_users);
        users.setData(R.drawable.ic_settings_share, R.string.settings_shared_users, v -> {
            viewModel.clickUsers();
        });
        // Whichever of this subscription and the hasDevice one emits last decides the users row's
        // visibility.
        addDisposable(viewModel.isDeviceOwner().subscribe(deviceOwner -> {
            Timber.d("device owner changed: %s", deviceOwner);
            isOwner = deviceOwner;

            if (deviceOwner) {
                users.setVisibility(View.VISIBLE);
            } else {
                users.setVisibility(View.GONE);
            }
        }));
        addDisposable(viewModel.startSharedUsersSettingsActivity().subscribe(this::startSharedUsersActivity));

        // notifications
        FragmentSettingsItemView notifications = view.findViewById(R.id.view_notifications);
        notifications.setData(R.drawable.ic_settings_notifications, R.string.settings_notifications, v -> {
            startNotificationSettingsActivity();
        });
        // Disables the notifications row while the view model reports vitals display as off.
        addDisposable(viewModel.isVitalsDisplay().subscribe(notifications::setEnabled));

        View ota = view.findViewById(R.id.view_ota);
        // The OTA notice is a child fragment placed in the view_ota container.
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of the transaction not being restored.
        OtaFragment otaFragment = OtaFragment.newInstance("Settings");
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.view_ota, otaFragment);
        transaction.commitAllowingStateLoss();

        // Shows or hides the container that holds the child OtaFragment.
        addDisposable(viewModel.forceOta().subscribe(enabled -> {
            if (enabled) {
                ota.setVisibility(View.VISIBLE);
            } else {
                ota.setVisibility(View.GONE);
            }
        }));

        // if no device hide them
        addDisposable(viewModel.hasDevice().subscribe(hasDevice -> {
            if (hasDevice) {
                wifi.setVisibility(View.VISIBLE);
                deviceInfo.setVisibility(View.VISIBLE);
                // Restores the users row from the stored ownership instead of always showing it,
                // so a non-owner who has a device still does not see the row.
                users.setVisibility(isOwner ? View.VISIBLE : View.GONE);
            } else {
                wifi.setVisibility(View.GONE);
                deviceInfo.setVisibility(View.GONE);
                users.setVisibility(View.GONE);
            }
        }));

        return view;
    }

    @Override
    public void onDestroy() {
        // Shuts the view model down before the fragment's own teardown.
        this.viewModel.onDestroy();
        super.onDestroy();
    }

    // region Navigation
    private void startGeneralSettingsActivity() {
        Intent intent = new Intent(getActivity(), GeneralSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Picks one of three setup screens from the device. Network-managed devices go to the Wi-Fi
     * list with no extras; otherwise, devices of version 2 or higher go to the access screen with
     * bluetooth set to true, and older ones go to the second pairing step.
     */
    private void startWifiSetupActivity(Device device) {
        Timber.d("DEVICE ID: %s", device.realmGet$deviceId());
        // A Baby holding only the subject name, with its other fields null or false, is passed
        // along as an extra.
        Baby baby = new Baby(device.realmGet$subjectName(), null, null, false);

        Intent intent;
        if (device.realmGet$networkManagement()) {
            intent = new Intent(getActivity(), WifiNetworksActivity.class);
        } else if (device.realmGet$deviceVersion() >= 2) {
            intent = new Intent(getActivity(), AllowAccessActivity.class);
            intent.putExtra("com.taldalio.mikucare.intent_baby", baby);
            // Both pairing paths mark the flow as not pairing a new device. They differ in the
            // bluetooth flag, and only this path sends the repairing flag.
            intent.putExtra("com.taldalio.mikucare.pairing_new_device", false);
            intent.putExtra("com.taldalio.mikucare.bluetooth", true);
            intent.putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId());
            intent.putExtra("com.taldalio.mikucare.repairing", false);
        } else {
            intent = new Intent(getActivity(), DeviceStep2Activity.class);
            intent.putExtra("com.taldalio.mikucare.intent_baby", baby);
            intent.putExtra("com.taldalio.mikucare.pairing_new_device", false);
            intent.putExtra("com.taldalio.mikucare.bluetooth", false);
            intent.putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId());
        }

        startActivity(intent);
    }

    private void startDeviceSettingsActivity(Device device) {
        Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
        // Unlike the Wi-Fi setup path, which passes only the device ID, this path passes the whole
        // Device object as the extra; the shared-users screen gets it the same way.
        intent.putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }

    private void startSharedUsersActivity(Device device) {
        Intent intent = new Intent(getActivity(), SharedUserSettingsActivity.class);
        intent.putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }

    private void startNotificationSettingsActivity() {
        Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
        startActivity(intent);
    }
    // endregion
}
