/*
 * Renders the daily analytics for one date from AnalyticsSummaryViewModel: summary text, ten bar
 * charts split into night and day groups, optional away charts and a paywall overlay. The calendar
 * button, the section share buttons and the trends links either call the view model or start
 * activities directly. When the view model later emits a section on shareAnalytics or
 * saveAnalytics, saveImage draws the matching view into a bitmap and stores it through MediaStore.
 * The resulting Uri is then either shared or reported in a toast. The view model also triggers the
 * feedback prompt, which this fragment answers with a dialog.
 */
package com.taldalio.mikucare.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.BarChart;
import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.ui.activities.AnalyticsErrorActivity;
import com.taldalio.mikucare.ui.activities.AnalyticsHelpActivity;
import com.taldalio.mikucare.ui.activities.FeedbackActivity;
import com.taldalio.mikucare.ui.activities.MikuActivity;
import com.taldalio.mikucare.ui.activities.TrendsActivity;
import com.taldalio.mikucare.ui.dialogs.DatePickerFragment;
import com.taldalio.mikucare.ui.dialogs.FeedbackDialog;
import com.taldalio.mikucare.viewmodels.AnalyticsSummaryViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.joda.time.DateTime;

/**
 * Daily summary of the analytics date: night and day sleep figures with their state and alert
 * bars. Its sections open the dashboard's analytics bottom sheet, whose share and save buttons
 * come back here as shareAnalytics / saveAnalytics with the section to render.
 */
public class AnalyticsSummaryFragment extends MikuFragment {
    /**
     * Created once in onCreate and released in onDestroy, while onCreateView subscribes to it each
     * time the view is built.
     */
    private AnalyticsSummaryViewModel viewModel;
    /**
     * The three views saveImage can capture are the whole data area, the night section and the day
     * section; onCreateView sets them, and they are read later when a save or share arrives.
     */
    private View contentView;
    private View nightView;
    private View dayView;

    public static AnalyticsSummaryFragment newInstance() {
        AnalyticsSummaryFragment fragment = new AnalyticsSummaryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity works here because onCreate runs after the fragment is attached.
        viewModel = new AnalyticsSummaryViewModel(application(), requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analytics_summary, container, false);
        contentView = view.findViewById(R.id.view_data);
        nightView = view.findViewById(R.id.view_night);
        dayView = view.findViewById(R.id.view_day);

        TextView dateText = view.findViewById(R.id.text_date);
        addDisposable(viewModel.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(date -> dateText.setText(date.toString("MMM d, yyyy"))));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_calendar)).subscribe(o -> viewModel.clickCalendar()));
        addDisposable(viewModel.showCalendar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCalendarDialog));

        TextView nightText = view.findViewById(R.id.text_night_summary);
        TextView dayText = view.findViewById(R.id.text_day_summary);
        // Each emission wraps an AnalyticsSummaryData whose fields fill two three-line texts, one
        // line per figure, with missing figures drawn as the dash string.
        addDisposable(viewModel.data()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> {
                    AnalyticsSummaryData data = wrapper.data;
                    nightText.setText(line(R.string.analytics_night_sleep, data.nightSleepDuration)
                            + "\n" + line(R.string.analytics_bedtime, data.nightBedtime)
                            + "\n" + line(R.string.analytics_wakeup, data.nightWaketime));
                    dayText.setText(line(R.string.analytics_day_sleep, data.daySleepDuration)
                            + "\n" + line(R.string.analytics_naps, data.dayNumNaps)
                            + "\n" + line(R.string.analytics_average_nap, data.dayAvgDuration));
                }));

        BarChart nightEvents = view.findViewById(R.id.chart_night_events);
        BarChart nightAway = view.findViewById(R.id.chart_night_away);
        BarChart nightSleep = view.findViewById(R.id.chart_night_sleep);
        BarChart nightMovement = view.findViewById(R.id.chart_night_movement);
        BarChart nightTime = view.findViewById(R.id.chart_night_time);
        // Every chart gets its data on the main thread, since setData changes the chart view, and
        // each emission replaces that chart's data.
        addDisposable(viewModel.nightBarEventData().observeOn(AndroidSchedulers.mainThread()).subscribe(nightEvents::setData));
        addDisposable(viewModel.nightAwayBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(nightAway::setData));
        addDisposable(viewModel.nightSleepBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(nightSleep::setData));
        addDisposable(viewModel.nightMovementBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(nightMovement::setData));
        addDisposable(viewModel.nightTimeBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(nightTime::setData));

        BarChart dayEvents = view.findViewById(R.id.chart_day_events);
        BarChart dayAway = view.findViewById(R.id.chart_day_away);
        BarChart daySleep = view.findViewById(R.id.chart_day_sleep);
        BarChart dayMovement = view.findViewById(R.id.chart_day_movement);
        BarChart dayTime = view.findViewById(R.id.chart_day_time);
        addDisposable(viewModel.dayBarEventData().observeOn(AndroidSchedulers.mainThread()).subscribe(dayEvents::setData));
        addDisposable(viewModel.dayAwayBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(dayAway::setData));
        addDisposable(viewModel.daySleepBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(daySleep::setData));
        addDisposable(viewModel.dayMovementBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(dayMovement::setData));
        addDisposable(viewModel.dayTimeBarData().observeOn(AndroidSchedulers.mainThread()).subscribe(dayTime::setData));

        // One flag shows or hides both away charts together.
        addDisposable(viewModel.showAway()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    nightAway.setVisibility(show ? View.VISIBLE : View.GONE);
                    dayAway.setVisibility(show ? View.VISIBLE : View.GONE);
                }));

        View paywall = view.findViewById(R.id.paywall);
        // The paywall overlays the data when shown. Its subscribe button casts the host to
        // MikuActivity to open the subscription page with the analytics tag, so this fragment must
        // sit in one.
        addDisposable(viewModel.showPaywall()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> paywall.setVisibility(show ? View.VISIBLE : View.GONE)));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_subscribe))
                .subscribe(o -> ((MikuActivity) requireActivity()).launchSubscriptionPage("analytics")));

        // Each section opens the dashboard's bottom sheet for itself.
        addDisposable(RxView.clicks(view.findViewById(R.id.btn_share))
                .subscribe(o -> viewModel.toggleBottomSheet(AnalyticsSummaryViewModel.BOTTOM_SHEET_ANALYTICS_DAILY)));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_share_night))
                .subscribe(o -> viewModel.toggleBottomSheet(AnalyticsSummaryViewModel.BOTTOM_SHEET_ANALYTICS_NIGHT)));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_share_day))
                .subscribe(o -> viewModel.toggleBottomSheet(AnalyticsSummaryViewModel.BOTTOM_SHEET_ANALYTICS_DAY)));
        // These streams fire after the bottom sheet's buttons are pressed and carry the section id
        // given to toggleBottomSheet, e.g. BOTTOM_SHEET_ANALYTICS_NIGHT for the night share
        // button.
        addDisposable(viewModel.shareAnalytics()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::shareSection));
        addDisposable(viewModel.saveAnalytics()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::saveSection));

        // Night and day trends open the same activity; only the is_nightly extra differs.
        addDisposable(RxView.clicks(view.findViewById(R.id.button_night_trends))
                .subscribe(o -> startActivity(new Intent(getActivity(), TrendsActivity.class)
                        .putExtra("com.taldalio.mikucare.is_nightly", true))));
        addDisposable(RxView.clicks(view.findViewById(R.id.button_day_trends))
                .subscribe(o -> startActivity(new Intent(getActivity(), TrendsActivity.class)
                        .putExtra("com.taldalio.mikucare.is_nightly", false))));
        addDisposable(RxView.clicks(view.findViewById(R.id.text_help))
                .subscribe(o -> startActivity(new Intent(getActivity(), AnalyticsHelpActivity.class))));
        addDisposable(RxView.clicks(view.findViewById(R.id.text_issue))
                .subscribe(o -> startActivity(new Intent(getActivity(), AnalyticsErrorActivity.class))));

        // The view model decides when to ask for feedback, and each emission builds a new dialog.
        addDisposable(viewModel.showFeedbackDialog()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> showFeedbackDialog()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model's onResume runs on every return to this fragment, not just the first
        // display.
        viewModel.onResume();
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    private String line(int label, Object value) {
        // Builds one summary line as label, colon, value, so a figure of 3 naps reads as the naps
        // label followed by ": 3"; a null value shows the monitor_dash string instead.
        return getString(label) + ": " + (value != null ? value : getString(R.string.monitor_dash));
    }

    private void showCalendarDialog(DateTime dateTime) {
        // The picker is a child fragment, and its date subscription is added to this fragment's
        // disposables and feeds setDate.
        DatePickerFragment picker = new DatePickerFragment().withDate(dateTime);
        addDisposable(picker.date()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewModel::setDate));
        picker.show(getChildFragmentManager(), "DatePicker");
    }

    private void showFeedbackDialog() {
        FeedbackDialog dialog = new FeedbackDialog();
        // Review opens the app's store listing built from the package name, feedback opens
        // FeedbackActivity, and later only closes the dialog; each choice dismisses the dialog
        // first.
        addDisposable(dialog.clickReview().subscribe(o -> {
            dialog.dismiss();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + requireContext().getPackageName())));
        }));
        addDisposable(dialog.clickFeedback().subscribe(o -> {
            dialog.dismiss();
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        }));
        addDisposable(dialog.clickLater().subscribe(o -> dialog.dismiss()));
        dialog.show(getChildFragmentManager(), "FeedbackDialog");
    }

    /**
     * Draws the section the bottom sheet was opened for (the whole day for "analytics_daily") into
     * the phone's pictures and closes the sheet.
     */
    private Uri saveImage(String section) {
        // The night and day ids pick their own sections, and any other value, including the daily
        // id, captures the whole content area. section must not be null, because equals is called
        // on it.
        View view = section.equals(AnalyticsSummaryViewModel.BOTTOM_SHEET_ANALYTICS_NIGHT) ? nightView
                : section.equals(AnalyticsSummaryViewModel.BOTTOM_SHEET_ANALYTICS_DAY) ? dayView : contentView;
        // createBitmap rejects a zero width or height, so each side is at least 1 pixel; a view
        // not yet laid out gives a blank 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The view is drawn synchronously before the sheet is toggled, so closing the sheet cannot
        // change what was captured.
        view.draw(new Canvas(bitmap));
        viewModel.toggleBottomSheet(section);
        // The title carries the current time to the second. insertImage returns null when the
        // store fails, and that becomes a null Uri here.
        String url = MediaStore.Images.Media.insertImage(requireActivity().getContentResolver(), bitmap,
                "Analytics " + new DateTime().toString("yyyy-MM-dd HH:mm:ss"), "Lumo");
        return url != null ? Uri.parse(url) : null;
    }

    private void saveSection(String section) {
        Uri uri = saveImage(section);
        // A null Uri from saveImage is the only failure signal, so the toast text is chosen from
        // it.
        Toast.makeText(getActivity(), uri != null ? "Saved analytics" : "Could not save analytics", Toast.LENGTH_SHORT).show();
    }

    private void shareSection(String section) {
        Uri uri = saveImage(section);
        // When saving failed, nothing is shared and no message is shown.
        if (uri != null) {
            // The saved image's content Uri is offered to a chooser as a stream.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share analytics"));
        }
    }
}
