/*
 * Builds SelectHealthIssuesViewModel from the device id and initial survey response in the intent,
 * then connects the issue list, the free-text other field, Submit and Close to it. The view
 * model's streams are switched to the main thread before they touch any view. Both ways out go
 * through the view model's finish stream, which carries whether the survey was submitted; the
 * activity turns that into its result code and closes.
 */
package com.taldalio.mikucare.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.HealthIssuesAdapter;
import com.taldalio.mikucare.viewmodels.SelectHealthIssuesViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Health-issue picker the health survey opens after a "yes"; finishes with RESULT_OK once the
 * survey is submitted and RESULT_CANCELED when closed.
 */
public class SelectHealthIssuesActivity extends MikuActivity {
    private SelectHealthIssuesViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_health_issues);

        // If there are no extras, both values stay null and the view model is built with nulls.
        Bundle extras = getIntent().getExtras();
        String deviceId = null;
        String initialResponse = null;
        if (extras != null) {
            deviceId = extras.getString("com.taldalio.mikucare.intent_device");
            initialResponse = extras.getString("com.taldalio.mikucare.initial_response");
        }

        viewModel = new SelectHealthIssuesViewModel(application(), deviceId, initialResponse);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // The adapter gets the view model itself, so selections made in rows go straight to it,
        // while the rows' data arrives through healthIssues().
        HealthIssuesAdapter adapter = new HealthIssuesAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        addDisposable(viewModel.healthIssues()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData));

        // The free-text field belongs to the last issue and shows only while it is selected.
        View otherView = findViewById(R.id.view_other);
        addDisposable(viewModel.otherSelected()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(selected -> otherView.setVisibility(selected ? View.VISIBLE : View.GONE)));
        // Each change is passed on as a String; the stream also emits the field's initial text
        // once on subscription.
        addDisposable(RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_other))
                .subscribe(text -> viewModel.other(text.toString())));

        Button submitButton = findViewById(R.id.button_submit);
        addDisposable(viewModel.canSubmit()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(submitButton::setEnabled));
        addDisposable(RxView.clicks(submitButton).subscribe(o -> viewModel.submit()));
        // Close goes through the view model instead of finishing here, so the result code is
        // always set by the finish stream below.
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(o -> viewModel.cancel()));

        addDisposable(viewModel.finish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(submitted -> {
                    // The finish stream emits true for a submitted survey, giving RESULT_OK; false
                    // gives RESULT_CANCELED.
                    setResult(submitted ? RESULT_OK : RESULT_CANCELED);
                    finish();
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is forwarded every time the screen comes back to the front, not only the first
        // time.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
