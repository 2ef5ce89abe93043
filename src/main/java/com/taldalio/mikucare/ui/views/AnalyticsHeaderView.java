/*
 * Builds a header that inflates its own layout and fills a three-column RecyclerView grid from the
 * view model's date() stream. Construction wires everything in order: the layout is inflated into
 * this view, then the view model and adapter are created, then a subscription hands each emission
 * to the adapter on the main thread. The owner must call onDestroy when the view is done, which
 * shuts down the view model and ends the subscription.
 */
package com.taldalio.mikucare.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.WeeklyCalendarAdapter;
import com.taldalio.mikucare.viewmodels.AnalyticsHeaderViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class AnalyticsHeaderView extends LinearLayout {

    private AnalyticsHeaderViewModel viewModel;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public AnalyticsHeaderView(Context context) {
        super(context);
        init(context, null);
    }

    public AnalyticsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void onDestroy() {
        viewModel.onDestroy();
        // clear() disposes the held subscriptions but leaves the composite usable for later
        // additions.
        compositeDisposable.clear();
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_analytics_header, this, true);
        }

        // The application context must be a MikuApplication, or this cast throws
        // ClassCastException.
        viewModel = new AnalyticsHeaderViewModel((MikuApplication) context.getApplicationContext());

        RecyclerView recyclerView = findViewById(R.id.recycler_calendar);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHorizontalScrollBarEnabled(false);

        final WeeklyCalendarAdapter adapter = new WeeklyCalendarAdapter(viewModel);
        recyclerView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        addDisposable(viewModel.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::takeData)
        );
    }

    private void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }
}
