/*
 * Shows a week of sleep trends from TrendsViewModel in a RecyclerView, with a device chooser
 * dialog and a date picker that feed changes back into the view model. The activity keeps the last
 * device names list itself, so the index stream and the chooser dialog can both look names up. The
 * view model's noAccess stream swaps the list for a notice.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.TrendsAdapter;
import com.taldalio.mikucare.ui.dialogs.DatePickerFragment;
import com.taldalio.mikucare.viewmodels.TrendsViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Seven days of night (extra is_nightly, the default) or day sleep ending on the analytics date,
 * with its own device picker and calendar.
 */
public class TrendsActivity extends MikuActivity {
    private TrendsViewModel viewModel;
    /**
     * Starts empty and is replaced wholesale on each deviceNames emission; the index handler and
     * the chooser dialog read it on the main thread.
     */
    private List<String> deviceNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trends);

        boolean isNightly = getIntent().getBooleanExtra("com.taldalio.mikucare.is_nightly", true);
        setTitle(isNightly ? "Night Sleep Trends" : "Day Sleep Trends");

        viewModel = new TrendsViewModel(application(), this, isNightly);

        TextView deviceText = findViewById(R.id.text_device);
        addDisposable(viewModel.deviceNames().observeOn(AndroidSchedulers.mainThread()).subscribe(names -> deviceNames = names));
        addDisposable(viewModel.deviceIndexChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(index -> {
            // An index past the end of the known names is skipped, e.g. index 2 while only two
            // names are known, which leaves the previous device text in place.
            if (index < deviceNames.size()) {
                deviceText.setText(deviceNames.get(index));
            }
        }));
        // The dialog lists the names as they stand at tap time, and the tapped position goes to
        // selectDevice as the device index.
        addDisposable(RxView.clicks(deviceText).subscribe(o -> new MaterialAlertDialogBuilder(this)
                .setItems(deviceNames.toArray(new String[0]), (dialog, which) -> viewModel.selectDevice(which))
                .show()));

        TextView dateText = findViewById(R.id.text_date);
        addDisposable(viewModel.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(date -> dateText.setText(date.toString("MMM d, yyyy"))));
        addDisposable(RxView.clicks(findViewById(R.id.button_calendar)).subscribe(o -> viewModel.clickCalendar()));
        addDisposable(viewModel.showCalendar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCalendarDialog));

        RecyclerView recyclerView = findViewById(R.id.recycler);
        TrendsAdapter adapter = new TrendsAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        addDisposable(viewModel.trends()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData));

        // Shared users with live-only or no access see a notice instead of the trends.
        View noAccessView = findViewById(R.id.view_no_access);
        addDisposable(viewModel.noAccess()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(noAccess -> {
                    // Exactly one of the notice and the list is visible at a time.
                    noAccessView.setVisibility(noAccess ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(noAccess ? View.GONE : View.VISIBLE);
                }));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private void showCalendarDialog(DateTime dateTime) {
        DatePickerFragment picker = new DatePickerFragment().withDate(dateTime);
        // The picker's date subscription is held in the activity's disposables, so it is released
        // with the activity; each calendar tap adds another one.
        addDisposable(picker.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewModel::setDate));
        picker.show(getSupportFragmentManager(), "DatePicker");
    }
}
