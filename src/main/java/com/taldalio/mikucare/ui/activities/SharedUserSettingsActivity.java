/*
 * Lists the people the selected device is shared with, and routes the screen's exits through the
 * view model. The add button, a tapped row and skip each go to the view model, which answers on
 * its start streams with the Device or SharedUser that the private launchers put into an intent.
 * The static showDevicePicker builds the action-bar device picker, and WifiNetworksActivity calls
 * it too. It feeds the view model's device names and index into a Spinner and sends picks back
 * through selectDevice. Every subscription goes to addDisposable, and the view model is torn down
 * in onDestroy.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.SharedUser;
import com.taldalio.mikucare.ui.adapters.SharedUsersAdapter;
import com.taldalio.mikucare.viewmodels.SharedUserSettingsViewModel;

import java.util.List;
import java.util.function.Consumer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The users the current device is shared with; a row opens that user, "add" invites one and
 * "skip" goes on to the strangulation warning.
 */
public class SharedUserSettingsActivity extends MikuActivity {
    /**
     * Created in onCreate and used by every subscription; this activity's onResume and onDestroy
     * drive its lifecycle calls.
     */
    private SharedUserSettingsViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_user_settings);

        viewModel = new SharedUserSettingsViewModel(application());
        // Spinner positions go straight to selectDevice as device indexes, so the names list and
        // the view model's device order must match.
        SharedUserSettingsActivity.showDevicePicker(this, viewModel.deviceNames(), viewModel.deviceIndexChanged(), viewModel::selectDevice);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // The adapter is built around the view model itself rather than a list, and takeData below
        // fills it.
        SharedUsersAdapter adapter = new SharedUsersAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // User lists are moved to the main thread before takeData, because the adapter updates
        // views.
        addDisposable(viewModel.users()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData));

        Button addUser = findViewById(R.id.button_add_user);
        addDisposable(RxView.clicks(addUser).subscribe(o -> viewModel.clickAddUser()));
        Button skip = findViewById(R.id.button_skip);
        addDisposable(RxView.clicks(skip).subscribe(o -> viewModel.clickSkip()));

        // Each emission from these streams launches one new activity, and the Device or SharedUser
        // it carries becomes an intent extra.
        addDisposable(viewModel.startAddSharedUserActivity().subscribe(this::startAddSharedUserActivity));
        addDisposable(viewModel.startSharedUserDetailActivity().subscribe(this::startSharedUserDetailActivity));
        addDisposable(viewModel.startStrangulationActivity().subscribe(this::startStrangulationWarningActivity));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refetches the users, so an invite or removal shows on return.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void startAddSharedUserActivity(Device device) {
        // The extra keys are plain strings that the launched activities must read under the same
        // names; StrangulationWarningActivity gets its device under the same key as
        // AddSharedUserActivity.
        Intent intent = new Intent(this, AddSharedUserActivity.class)
                .putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }

    private void startSharedUserDetailActivity(SharedUser sharedUser) {
        Intent intent = new Intent(this, SharedUserDetailActivity.class)
                .putExtra("com.taldalio.mikucare.intent_shared_user", sharedUser);
        startActivity(intent);
    }

    private void startStrangulationWarningActivity(Device device) {
        Intent intent = new Intent(this, StrangulationWarningActivity.class)
                .putExtra("com.taldalio.mikucare.intent_device", device);
        startActivity(intent);
    }

    /**
     * The device picker in the action bar, as the general settings have it: it lists the devices
     * and shows the one the view model is on; picking one is handed to selectDevice.
     */
    static void showDevicePicker(MikuActivity activity, Observable<List<String>> deviceNames,
                                 Observable<Integer> deviceIndex, Consumer<Integer> selectDevice) {
        // With no support action bar the custom view is never installed, so unless the layout has
        // a spinner of its own the lookup below finds nothing and the method returns without
        // wiring anything.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.view_spinner);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Spinner spinner = activity.findViewById(R.id.spinner);
        if (spinner == null) {
            return;
        }
        AdapterView.OnItemSelectedListener deviceSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectDevice.accept(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // Every names emission builds a fresh ArrayAdapter that replaces the previous list.
        activity.addDisposable(deviceNames.subscribe(names -> {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }));
        // The listener is detached while the selection is set, so it is not sent back.
        activity.addDisposable(deviceIndex.subscribe(index -> {
            spinner.setOnItemSelectedListener(null);
            // The index must fall inside the current names list, for example 0 or 1 when two
            // devices are listed; the selection is set without animation.
            spinner.setSelection(index, false);
            spinner.setOnItemSelectedListener(deviceSelectedListener);
        }));
    }
}
