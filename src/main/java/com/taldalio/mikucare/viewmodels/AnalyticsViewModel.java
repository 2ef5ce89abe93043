/*
 * Loads per-minute sensor analytics and activity summaries for the selected device across three
 * days (the day before the chosen date, the date itself and the day after) and turns them into
 * bar-chart data and cursor readouts for an analytics screen. Each day's data comes from the
 * repository copy unless the day is today or has no stored copy, in which case the client fetches
 * it and the result is stored. The three days are flattened into one slot per minute, grouped into
 * bars sized from the visible time span, and then converted into stacked, state and alert bar
 * sets. UI calls push into subjects, and the constructor wires those subjects into pipelines.
 * Chart drags write a buffered time to the repository, and gesture end or a date change writes the
 * committed analytics time; both come back as bufferedTime and dateSubject, which drive the
 * readouts and the three-day reload.
 */
package com.taldalio.mikucare.viewmodels;

import android.app.Activity;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.model.GradientColor;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Conversions;
import com.taldalio.mikucare.models.Analytics;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.services.responses.AnalyticsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;
import com.taldalio.mikucare.ui.adapters.WeeklyCalendarAdapter;
import com.taldalio.mikucare.viewmodels.data.AnalyticsDay;
import com.taldalio.mikucare.viewmodels.data.DeviceDate;
import com.taldalio.mikucare.viewmodels.data.DeviceDateAnalyticsResponse;
import com.taldalio.mikucare.viewmodels.data.DeviceDateAnalyticsSummaryResponse;
import com.taldalio.mikucare.viewmodels.data.SummaryDay;
import com.taldalio.mikucare.viewmodels.data.TimeRange;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

/**
 * Acts as the weekly calendar's delegate, so a tapped calendar day arrives through
 * calendarDayClicked.
 */
public class AnalyticsViewModel extends MikuViewModel implements WeeklyCalendarAdapter.Delegate {
    /**
     * Used only to derive the default visible span, 1440 / 6 = 240 minutes.
     */
    public static final int MINUTES_IN_DAY = 1440;
    /**
     * These codes select which Analytics field filterAnalytics averages, which fixed axis bounds
     * it picks and which stack layout and gradient generateChartData uses; any other value gets
     * default bounds and no value bars.
     */
    public static final int ANALYTICS_TYPE_BREATHING = 0;
    public static final int ANALYTICS_TYPE_TEMPERATURE = 1;
    public static final int ANALYTICS_TYPE_HUMIDITY = 2;
    public static final int ANALYTICS_TYPE_LIGHT_LEVEL = 3;
    public static final int ANALYTICS_TYPE_SOUND = 4;

    /**
     * Holds one result of zipping the summary and analytics streams; both lists are ordered
     * previous day, selected day, next day, and filterAnalytics indexes them in parallel by that
     * position.
     */
    private static class SummaryAndAnalytics {
        final List<SummaryDay> summaries;
        final List<AnalyticsDay> analytics;

        SummaryAndAnalytics(List<SummaryDay> summaries, List<AnalyticsDay> analytics) {
            this.summaries = summaries;
            this.analytics = analytics;
        }
    }

    /**
     * Pairs the chosen analytics type with the unit flag so a subscriber can label values without
     * combining two streams itself.
     */
    public static class AnalyticsTypeAndTemperatureUnit {
        public final int analyticsType;
        public final boolean isUsingCelsius;

        AnalyticsTypeAndTemperatureUnit(int analyticsType, boolean isUsingCelsius) {
            this.analyticsType = analyticsType;
            this.isUsingCelsius = isUsingCelsius;
        }
    }

    /**
     * Snapshot for the readout at the cursor time: the type, the dominant state string from
     * currentState and the alert, music and talk flags of the point under the cursor.
     */
    public static class AnalyticsTypeStateAlert {
        public final int analyticsType;
        public final String analyticsState;
        public final boolean hasAlert;
        public final boolean hasMusic;
        public final boolean hasTalk;

        AnalyticsTypeStateAlert(int analyticsType, String analyticsState, boolean hasAlert, boolean hasMusic, boolean hasTalk) {
            this.analyticsType = analyticsType;
            this.analyticsState = analyticsState;
            this.hasAlert = hasAlert;
            this.hasMusic = hasMusic;
            this.hasTalk = hasTalk;
        }
    }

    /**
     * Built only by generateChartData, which passes the stacked value bars as combinedData, the
     * state-colour bars as barData and the alert bars as eventBarData. minValue and maxValue are
     * the truncated fixed axis bounds, and xRange is the visible span in minutes.
     */
    public static class ChartData {
        public final int minValue;
        public final int maxValue;
        public final TimeRange range;
        public final DateTime startDate;
        public final BarData combinedData;
        public final BarData barData;
        public final float xRange;
        public final BarData eventBarData;

        ChartData(int minValue, int maxValue, TimeRange range, DateTime startDate, BarData combinedData, BarData barData, float xRange, BarData eventBarData) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.range = range;
            this.startDate = startDate;
            this.combinedData = combinedData;
            this.barData = barData;
            this.xRange = xRange;
            this.eventBarData = eventBarData;
        }
    }

    /**
     * One bar on the chart: time is the first minute of its group, value the group's average for
     * the chosen type, and states holds the raw state of every minute in the group so the majority
     * can be recomputed later.
     */
    public static class AnalyticsPoint {
        public final DateTime time;
        public final double value;
        public final List<String> states;
        public final int type;
        public final boolean hasAlert;
        public final boolean hasMusic;
        public final boolean hasTalk;

        AnalyticsPoint(DateTime time, double value, List<String> states, int type, boolean hasAlert, boolean hasMusic, boolean hasTalk) {
            this.time = time;
            this.value = value;
            this.states = states;
            this.type = type;
            this.hasAlert = hasAlert;
            this.hasMusic = hasMusic;
            this.hasTalk = hasTalk;
        }
    }

    /**
     * Output of filterAnalytics: points sorted by time with one per bar group, fixed axis bounds
     * for the type, bar width in minutes, and startDate at midnight of the day before the range's
     * current time, which is the origin for both x positions and index lookups.
     */
    public static class FilteredAnalytics {
        public final List<AnalyticsPoint> points;
        public final int type;
        public final TimeRange range;
        public final double minValue;
        public final double maxValue;
        public final float barWidth;
        public final DateTime startDate;

        FilteredAnalytics(List<AnalyticsPoint> points, int type, TimeRange range, double minValue, double maxValue, float barWidth, DateTime startDate) {
            this.points = points;
            this.type = type;
            this.range = range;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.barWidth = barWidth;
            this.startDate = startDate;
        }
    }

    /**
     * A PublishSubject, so a selection made before the device list is available is dropped instead
     * of being replayed later.
     */
    private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
    private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();

    /**
     * Starts at breathing so the filter and readout pipelines can emit before the user picks a
     * type.
     */
    private final BehaviorSubject<Integer> analyticsType = BehaviorSubject.createDefault(ANALYTICS_TYPE_BREATHING);
    private final BehaviorSubject<FilteredAnalytics> filteredAnalytics = BehaviorSubject.create();
    /**
     * Holds the cursor time while a drag is in progress, as reported back by the repository; time
     * holds the committed time.
     */
    private final BehaviorSubject<DateTime> bufferedTime = BehaviorSubject.create();
    private final BehaviorSubject<Double> currentValue = BehaviorSubject.create();
    private final BehaviorSubject<String> currentState = BehaviorSubject.create();
    private final BehaviorSubject<TimeRange> bufferedTimeRange = BehaviorSubject.create();
    private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
    /**
     * Carries a picked date that has not been merged with the current time of day yet.
     */
    private final PublishSubject<DateTime> dateChanged = PublishSubject.create();
    /**
     * Visible span in minutes; it defaults to 240 and drives both the time range width and the bar
     * width.
     */
    private final BehaviorSubject<Integer> timeSpan = BehaviorSubject.createDefault(MINUTES_IN_DAY / 6);
    private final BehaviorSubject<DateTime> time = BehaviorSubject.create();
    private final BehaviorSubject<TimeRange> timeRange = BehaviorSubject.create();
    /**
     * Carries a drag offset in minutes measured from the chart's startDate when the gesture began,
     * not from the previous move.
     */
    private final PublishSubject<Long> chartMoved = PublishSubject.create();
    private final PublishSubject<Boolean> clickCalendar = PublishSubject.create();
    private final PublishSubject<DateTime> showCalendar = PublishSubject.create();
    private final BehaviorSubject<String> showError = BehaviorSubject.create();
    private final BehaviorSubject<AnalyticsTypeAndTemperatureUnit> analyticsTypeAndTemperatureUnit = BehaviorSubject.create();
    private final BehaviorSubject<ChartData> chartData = BehaviorSubject.create();
    private final PublishSubject<Boolean> chartGestureEnd = PublishSubject.create();
    private final PublishSubject<Boolean> chartGestureStart = PublishSubject.create();
    /**
     * Anchor for a drag: the startDate of the chart shown when the gesture started.
     */
    private final BehaviorSubject<DateTime> gestureStartDate = BehaviorSubject.create();
    /**
     * Starts false so chart data is produced before any gesture; while true, chart regeneration is
     * held back.
     */
    private final BehaviorSubject<Boolean> isMoving = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<AnalyticsTypeStateAlert> analyticsTypeStateAlertSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> currentAlert = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> currentTalk = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> currentMusic = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showAwaySubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showLightLevelSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showSoundLevelSubject = BehaviorSubject.create();
    /**
     * Starts false so the screen is not blocked until a device with a restricting access value
     * arrives.
     */
    private final BehaviorSubject<Boolean> noAccessSubject = BehaviorSubject.createDefault(false);

    /**
     * The index refers to the latest device list; it is resolved to a device id only when the list
     * has emitted, and an index past its end makes the lookup throw.
     */
    public void selectDevice(int deviceIndex) {
        selectDeviceSubject.onNext(deviceIndex);
    }

    /**
     * Only the calendar date of the argument is used; the time of day is taken from the current
     * time.
     */
    public void setDate(DateTime date) {
        dateChanged.onNext(date);
    }

    public void setTimeSpan(int minutes) {
        timeSpan.onNext(minutes);
    }

    public void setAnalyticsType(int type) {
        analyticsType.onNext(type);
    }

    /**
     * dx is minutes relative to the gesture anchor; values move the cursor and are clamped so it
     * never passes the present moment.
     */
    public void translateChart(Long dx) {
        chartMoved.onNext(dx);
    }

    public void clickCalendar() {
        clickCalendar.onNext(true);
    }

    /**
     * Commits the buffered drag time as the analytics time and resumes chart updates; it needs a
     * buffered time to have been reported, otherwise withLatestFrom drops it.
     */
    public void chartGestureEnd() {
        chartGestureEnd.onNext(true);
    }

    /**
     * Must precede translateChart calls of a drag, since it records the anchor start date they are
     * measured from and pauses chart rebuilding.
     */
    public void chartGestureStart() {
        chartGestureStart.onNext(true);
    }

    public Observable<Integer> timeSpan() {
        return timeSpan;
    }

    public Observable<DateTime> time() {
        return time;
    }

    public Observable<AnalyticsTypeAndTemperatureUnit> analyticsTypeAndTemperatureUnit() {
        return analyticsTypeAndTemperatureUnit;
    }

    public Observable<Double> currentValue() {
        return currentValue;
    }

    public Observable<String> currentState() {
        return currentState;
    }

    public Observable<TimeRange> bufferedTimeRange() {
        return bufferedTimeRange;
    }

    public Observable<TimeRange> timeRange() {
        return timeRange;
    }

    public Observable<DateTime> showCalendar() {
        return showCalendar;
    }

    public Observable<String> showError() {
        return showError.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ChartData> chartData() {
        return chartData;
    }

    public Observable<List<String>> deviceNames() {
        return deviceNamesSubject;
    }

    public Observable<Integer> deviceIndexChanged() {
        return deviceIndexChangedSubject;
    }

    public Observable<AnalyticsTypeStateAlert> analyticsTypeStateAlert() {
        return analyticsTypeStateAlertSubject;
    }

    public Observable<Boolean> showAway() {
        return showAwaySubject;
    }

    public Observable<Boolean> showLightLevel() {
        return showLightLevelSubject;
    }

    public Observable<Boolean> showSoundLevel() {
        return showSoundLevelSubject;
    }

    public Observable<Boolean> noAccess() {
        return noAccessSubject;
    }

    /**
     * Every pipeline is built here and lives as long as the view model; the activity is kept only
     * to resolve colour resources when chart data is generated.
     */
    public AnalyticsViewModel(MikuApplication application, Activity activity) {
        super(application);
        // The device's default zone id is sent with every analytics request, so the server's day
        // boundaries match the local midnight that filterAnalytics uses.
        String timezone = DateTimeZone.getDefault().getID();

        Observable<? extends List<Device>> devices = repository.devices();

        // withLatestFrom resolves the index against the most recent device list and makes that
        // device current in the repository, which then drives currentDeviceId and the three-day
        // reload.
        addDisposable(selectDeviceSubject.withLatestFrom(devices, (index, devicesList) -> devicesList.get(index))
            .subscribe(device-> repository.setCurrentDeviceId(device.realmGet$deviceId())));

        // Builds the picker labels in device order, using "Unknown" for a missing subject name;
        // distinctUntilChanged compares the whole list so unchanged names do not re-emit.
        repository.devices()
            .flatMap(devicesList -> Observable.fromIterable(devicesList).map(device -> {
                if (device.realmGet$subjectName() != null) {
                    return device.realmGet$subjectName();
                } else {
                    return "Unknown";
                }
            }).toList().toObservable())
            .distinctUntilChanged()
            .subscribe(deviceNamesSubject);

        // Finds the position of the current device id in the list; -1 means it is absent and is
        // filtered out, so subscribers only ever see a valid index, and repeats of the same index
        // are suppressed.
        Observable.combineLatest(repository.currentDeviceId(), repository.devices(), (deviceId, devicesList) -> {
            int deviceIndex = 0;
            for (Device device: devicesList) {
                if (device.realmGet$deviceId().equals(deviceId)) {
                    return deviceIndex;
                }
                ++deviceIndex;
            }
            return -1;
        }).filter(deviceIndex -> deviceIndex > -1)
            .distinctUntilChanged()
            .subscribe(deviceIndexChangedSubject);


        // Mirrors the unit setting into a local BehaviorSubject so later combinations can replay
        // the latest value.
        BehaviorSubject<Boolean> usingCelsius = BehaviorSubject.create();
        repository.isUsingCelsius().subscribe(usingCelsius);

        // Pairs the current device with the analytics date; two values are equal when both the
        // device id and the date string match, so a time change inside the same day (10:00 to
        // 14:00, say) does not reload data.
        Observable<DeviceDate> deviceDates = Observable.combineLatest(repository.currentDeviceId(), dateSubject, DeviceDate::new)
            .distinctUntilChanged((a, b) -> a.deviceId.equals(b.deviceId) && a.formattedDate.equals(b.formattedDate));

        // Same device, one day earlier; this stream and the next-day one fire exactly when
        // deviceDates does, so each change yields three day requests.
        Observable<DeviceDate> lastDeviceDates = deviceDates.map(deviceDate -> new DeviceDate(deviceDate.deviceId, deviceDate.date.minusDays(1)));

        Observable<DeviceDate> nextDeviceDates = deviceDates.map(deviceDate -> new DeviceDate(deviceDate.deviceId, deviceDate.date.plusDays(1)));

        // For each of the three days and for both analytics and summaries there is a pair of
        // subjects: the Fetch subject carries a day that must be requested from the client, and
        // the Cached subject carries a day with its response, whether read from storage or just
        // fetched.
        BehaviorSubject<DeviceDateAnalyticsResponse> currentAnalyticsCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> currentAnalyticsFetch = BehaviorSubject.create();

        BehaviorSubject<DeviceDateAnalyticsResponse> previousAnalyticsCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> previousAnalyticsFetch = BehaviorSubject.create();

        BehaviorSubject<DeviceDateAnalyticsResponse> nextAnalyticsCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> nextAnalyticsFetch = BehaviorSubject.create();

        BehaviorSubject<DeviceDateAnalyticsSummaryResponse> currentSummaryCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> currentSummaryFetch = BehaviorSubject.create();

        BehaviorSubject<DeviceDateAnalyticsSummaryResponse> previousSummaryCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> previousSummaryFetch = BehaviorSubject.create();

        BehaviorSubject<DeviceDateAnalyticsSummaryResponse> nextSummaryCached = BehaviorSubject.create();

        BehaviorSubject<DeviceDate> nextSummaryFetch = BehaviorSubject.create();

        BehaviorSubject<SummaryDay> currentSummary = BehaviorSubject.create();

        BehaviorSubject<SummaryDay> bufferedSummary = BehaviorSubject.create();

        BehaviorSubject<SummaryDay> nextSummary = BehaviorSubject.create();

        BehaviorSubject<AnalyticsDay> currentAnalytics = BehaviorSubject.create();

        BehaviorSubject<AnalyticsDay> bufferedAnalytics = BehaviorSubject.create();

        BehaviorSubject<AnalyticsDay> nextAnalytics = BehaviorSubject.create();

        BehaviorSubject<List<AnalyticsDay>> bufferedAnalyticsList = BehaviorSubject.create();

        BehaviorSubject<List<SummaryDay>> bufferedSummaryList = BehaviorSubject.create();

        BehaviorSubject<SummaryAndAnalytics> summaryAndAnalytics = BehaviorSubject.create();

        // Today's data is still growing, so it is always fetched; any other day uses the stored
        // response when one exists and falls back to a fetch otherwise. "Today" is the current
        // date in the default zone, formatted as year-month-day.
        addDisposable(deviceDates.subscribe(deviceDate -> {
            String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

            boolean useRealmCache = !deviceDate.formattedDate.equals(currentDate);

            AnalyticsResponse response = repository.getAnalytics(deviceDate.deviceId, deviceDate.formattedDate);
            if (useRealmCache && response != null) {
                currentAnalyticsCached.onNext(new DeviceDateAnalyticsResponse(deviceDate, response));
            } else {
                currentAnalyticsFetch.onNext(deviceDate);
            }
        }));

        // flatMapSingle lets requests overlap; each response is stored in the repository before it
        // is published, so a later visit to a past day can take the cached branch above.
        addDisposable(currentAnalyticsFetch.flatMapSingle(deviceDate ->
                client.deviceAnalytics(deviceDate.deviceId, deviceDate.formattedDate, timezone)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .map(response -> new DeviceDateAnalyticsResponse(deviceDate, response))
            ).subscribe(deviceDateAnalytics -> {
            repository.setAnalytics(deviceDateAnalytics.deviceDate.deviceId, deviceDateAnalytics.deviceDate.formattedDate, deviceDateAnalytics.response);
            currentAnalyticsCached.onNext(deviceDateAnalytics);
        }));

        // Drops the device id and keeps the day with its sample list as an AnalyticsDay.
        currentAnalyticsCached.map(deviceDateAnalytics -> new AnalyticsDay(deviceDateAnalytics.deviceDate.date, deviceDateAnalytics.response.data)).subscribe(currentAnalytics);

        // Same storage-or-fetch rule as for the selected day, applied to the previous day.
        addDisposable(lastDeviceDates.subscribe(deviceDate -> {
            String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

            boolean useRealmCache = !deviceDate.formattedDate.equals(currentDate);

            AnalyticsResponse response = repository.getAnalytics(deviceDate.deviceId, deviceDate.formattedDate);
            if (useRealmCache && response != null) {
                previousAnalyticsCached.onNext(new DeviceDateAnalyticsResponse(deviceDate, response));
            } else {
                previousAnalyticsFetch.onNext(deviceDate);
            }
        }));

        // Fetch path for the previous day; it stores the response and publishes it exactly as the
        // selected-day path does.
        addDisposable(previousAnalyticsFetch.flatMapSingle(deviceDate ->
                client.deviceAnalytics(deviceDate.deviceId, deviceDate.formattedDate, timezone)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .map(response -> new DeviceDateAnalyticsResponse(deviceDate, response))
            ).subscribe(deviceDateAnalytics -> {
            repository.setAnalytics(deviceDateAnalytics.deviceDate.deviceId, deviceDateAnalytics.deviceDate.formattedDate, deviceDateAnalytics.response);
            previousAnalyticsCached.onNext(deviceDateAnalytics);
        }));

        previousAnalyticsCached.map(deviceDateAnalytics -> new AnalyticsDay(deviceDateAnalytics.deviceDate.date, deviceDateAnalytics.response.data)).subscribe(bufferedAnalytics);

        // Same storage-or-fetch rule, applied to the following day.
        addDisposable(nextDeviceDates.subscribe(deviceDate -> {
            String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

            boolean useRealmCache = !deviceDate.formattedDate.equals(currentDate);

            AnalyticsResponse response = repository.getAnalytics(deviceDate.deviceId, deviceDate.formattedDate);
            if (useRealmCache && response != null) {
                nextAnalyticsCached.onNext(new DeviceDateAnalyticsResponse(deviceDate, response));
            } else {
                nextAnalyticsFetch.onNext(deviceDate);
            }
        }));

        addDisposable(nextAnalyticsFetch.flatMapSingle(deviceDate ->
                client.deviceAnalytics(deviceDate.deviceId, deviceDate.formattedDate, timezone)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .map(response -> new DeviceDateAnalyticsResponse(deviceDate, response))
            ).subscribe(deviceDateAnalytics -> {
            repository.setAnalytics(deviceDateAnalytics.deviceDate.deviceId, deviceDateAnalytics.deviceDate.formattedDate, deviceDateAnalytics.response);
            nextAnalyticsCached.onNext(deviceDateAnalytics);
        }));

        nextAnalyticsCached.map(deviceDateAnalytics -> new AnalyticsDay(deviceDateAnalytics.deviceDate.date, deviceDateAnalytics.response.data)).subscribe(nextAnalytics);

        // zip waits for one value from each of the three day streams and pairs them by emission
        // count. It sorts copies of each day's samples by time, leaving the responses untouched,
        // and returns the days in previous, selected, next order. The sort is what lets
        // filterAnalytics place samples into minute slots in a single pass.
        Observable.zip(currentAnalytics, bufferedAnalytics, nextAnalytics, (current, buffered, next) -> {
            List<AnalyticsDay> analyticsDays = new ArrayList<>();
            List<Analytics> lastAnalyticsList = new ArrayList<>(buffered.analytics.size());
            lastAnalyticsList.addAll(buffered.analytics);
            Collections.sort(lastAnalyticsList, (a, b) -> a.time.compareTo(b.time));
            AnalyticsDay lastAnalytics = new AnalyticsDay(buffered.day, lastAnalyticsList);
            List<Analytics> currentAnalyticsList = new ArrayList<>(current.analytics.size());
            currentAnalyticsList.addAll(current.analytics);
            Collections.sort(currentAnalyticsList, (a, b) -> a.time.compareTo(b.time));
            AnalyticsDay currentAnalyticsDay = new AnalyticsDay(current.day, currentAnalyticsList);
            List<Analytics> nextAnalyticsList = new ArrayList<>(next.analytics.size());
            nextAnalyticsList.addAll(next.analytics);
            Collections.sort(nextAnalyticsList, (a, b) -> a.time.compareTo(b.time));
            AnalyticsDay nextAnalyticsDay = new AnalyticsDay(next.day, nextAnalyticsList);
            analyticsDays.add(lastAnalytics);
            analyticsDays.add(currentAnalyticsDay);
            analyticsDays.add(nextAnalyticsDay);
            return analyticsDays;
        }).subscribe(bufferedAnalyticsList);

        // Summaries follow the same rule as analytics: today is always fetched, any other day uses
        // the stored summary when present.
        addDisposable(deviceDates.subscribe(deviceDate -> {
           String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

           boolean useCache = !deviceDate.formattedDate.equals(currentDate);

           AnalyticsSummaryResponse response = repository.getAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate);
           if (useCache && response != null) {
               currentSummaryCached.onNext(new DeviceDateAnalyticsSummaryResponse(deviceDate, response));
           } else {
               currentSummaryFetch.onNext(deviceDate);
           }
        }));

        // Stores each fetched summary before publishing it, so the cache check can find it later.
        addDisposable(currentSummaryFetch.flatMapSingle(deviceDate ->
            client.deviceAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate)
                .onErrorResumeNext(new ErrorHandlerFunction<>()).map(response -> new DeviceDateAnalyticsSummaryResponse(deviceDate, response))
        ).subscribe(response -> {
            repository.setAnalyticsSummary(response.deviceDate.deviceId, response.deviceDate.formattedDate, response.response);
            currentSummaryCached.onNext(response);
        }));

        // Keeps the day, its data and its activity list as a SummaryDay.
        currentSummaryCached.map(response -> new SummaryDay(response.deviceDate.date, response.response.data, response.response.activity)).subscribe(currentSummary);

        addDisposable(lastDeviceDates.subscribe(deviceDate -> {
           String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

           boolean useCache = !deviceDate.formattedDate.equals(currentDate);

           AnalyticsSummaryResponse response = repository.getAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate);
           if (useCache && response != null) {
               previousSummaryCached.onNext(new DeviceDateAnalyticsSummaryResponse(deviceDate, response));
           } else {
               previousSummaryFetch.onNext(deviceDate);
           }
        }));

        addDisposable(previousSummaryFetch.flatMapSingle(deviceDate ->
                client.deviceAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate)
                    .onErrorResumeNext(new ErrorHandlerFunction<>()).map(response -> new DeviceDateAnalyticsSummaryResponse(deviceDate, response))
        ).subscribe(response -> {
            repository.setAnalyticsSummary(response.deviceDate.deviceId, response.deviceDate.formattedDate, response.response);
            previousSummaryCached.onNext(response);

        }));

        previousSummaryCached.map(response -> new SummaryDay(response.deviceDate.date, response.response.data, response.response.activity)).subscribe(bufferedSummary);

        addDisposable(nextDeviceDates.subscribe(deviceDate -> {
            String currentDate = new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

            boolean useCache = !deviceDate.formattedDate.equals(currentDate);

            AnalyticsSummaryResponse response = repository.getAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate);
            if (useCache && response != null) {
                nextSummaryCached.onNext(new DeviceDateAnalyticsSummaryResponse(deviceDate, response));
            } else {
                nextSummaryFetch.onNext(deviceDate);
            }
        }));

        addDisposable(nextSummaryFetch.flatMapSingle(deviceDate ->
                client.deviceAnalyticsSummary(deviceDate.deviceId, deviceDate.formattedDate)
                        .onErrorResumeNext(new ErrorHandlerFunction<>()).map(response -> new DeviceDateAnalyticsSummaryResponse(deviceDate, response))
        ).subscribe(response -> {
            repository.setAnalyticsSummary(response.deviceDate.deviceId, response.deviceDate.formattedDate, response.response);
            nextSummaryCached.onNext(response);
        }));

        nextSummaryCached.map(response -> new SummaryDay(response.deviceDate.date, response.response.data, response.response.activity)).subscribe(nextSummary);

        // Unlike the analytics zip, this sorts each day's activity list in place by creation time
        // before emitting the days in previous, selected, next order.
        Observable.zip(currentSummary, bufferedSummary, nextSummary, (current, buffered, next) -> {
            Collections.sort(buffered.activities, (a, b) -> a.createdAt.compareTo(b.createdAt));
            Collections.sort(current.activities, (a, b) -> a.createdAt.compareTo(b.createdAt));
            Collections.sort(next.activities, (a, b) -> a.createdAt.compareTo(b.createdAt));
            List<SummaryDay> summaryDays = new ArrayList<>();
            summaryDays.add(buffered);
            summaryDays.add(current);
            summaryDays.add(next);
            return summaryDays;
        }).subscribe(bufferedSummaryList);

        // The buffered range follows the drag cursor; the plain range below follows the committed
        // time.
        Observable.combineLatest(bufferedTime, timeSpan, this::timeRange).subscribe(bufferedTimeRange);

        Observable.combineLatest(time, timeSpan, this::timeRange).subscribe(timeRange);

        // currentValue is fed by two combinations, so whichever of bufferedTime or timeRange
        // changed last decides the reading; the state, alert, talk and music pairs below follow
        // the same rule.
        Observable.combineLatest(filteredAnalytics, bufferedTime, this::currentValue).subscribe(currentValue);

        Observable.combineLatest(filteredAnalytics, timeRange, (a, b) -> this.currentValue(a, b.currentTime)).subscribe(currentValue);

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime, this::currentState).subscribe(currentState::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange, (a, b) -> this.currentState(a, b.currentTime)).subscribe(currentState::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime, this::currentAlert).subscribe(currentAlert::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange, (a, b) -> this.currentAlert(a, b.currentTime)).subscribe(currentAlert::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime, this::currentTalk).subscribe(currentTalk::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange, (a, b) -> this.currentTalk(a, b.currentTime)).subscribe(currentTalk::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime, this::currentMusic).subscribe(currentMusic::onNext));

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange, (a, b) -> this.currentMusic(a, b.currentTime)).subscribe(currentMusic::onNext));

        // zip pairs the nth three-day summary list with the nth three-day analytics list, so both
        // sides must emit once per reload to stay aligned.
        Observable.zip(bufferedSummaryList, bufferedAnalyticsList, SummaryAndAnalytics::new).subscribe(summaryAndAnalytics);

        // Bars are rebuilt whenever the data, the type, the unit or the committed time range
        // changes.
        Observable.combineLatest(summaryAndAnalytics, analyticsType, usingCelsius, timeRange, this::filterAnalytics).subscribe(filteredAnalytics);

        // Records the start date of the chart shown when the gesture began; every move in this
        // gesture is an offset from it.
        chartGestureStart.withLatestFrom(chartData, (v, data) -> data.startDate).subscribe(gestureStartDate);

        chartGestureStart.map(v -> true).subscribe(isMoving);

        // Adds the drag offset to the anchor and clamps the result to now. For example, an anchor
        // at midnight of the previous day plus dx 1500 gives 01:00 of the following day, unless
        // that is still in the future. The result goes to the repository, which reports it back as
        // bufferedTime.
        addDisposable(chartMoved.withLatestFrom(gestureStartDate, (dt, date) -> date.plusMinutes(dt.intValue())).map(utcTime -> {
            DateTime now = new DateTime();
            if (utcTime.isAfter(now)) {
                utcTime = now;
            }
            return utcTime;
        }).subscribe(repository::bufferedAnalyticsTime));

        // On release, the last buffered time becomes the committed analytics time; it returns via
        // dateSubject and moves time, the range and, if the date changed, the three-day load.
        addDisposable(chartGestureEnd.withLatestFrom(bufferedTime, (v, buffered) -> buffered).subscribe(repository::analyticsTime));

        chartGestureEnd.map(v -> false).subscribe(isMoving);

        // The committed analytics time is also the chart's current time, so dateSubject changes
        // both the data window and the cursor.
        dateSubject.subscribe(time);

        // Keeps the current time of day and swaps in the picked date: 14:30 on the 3rd plus a pick
        // of the 10th gives 14:30 on the 10th, which is then committed through the repository.
        addDisposable(dateChanged
                .withLatestFrom(time, (date, current) ->
                current.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()))
                .subscribe(repository::analyticsTime));

        // Opens the calendar at the current committed time.
        clickCalendar.withLatestFrom(time, (v, date) -> date).subscribe(showCalendar);

        Observable.combineLatest(analyticsType, usingCelsius, AnalyticsTypeAndTemperatureUnit::new).subscribe(analyticsTypeAndTemperatureUnit);

        // The chart rebuilds only while no gesture is in progress; when isMoving returns to false,
        // combineLatest re-emits the latest filtered data, so the chart catches up after a drag.
        // Nothing is emitted until the current device has provided its away flag.
        Observable.combineLatest(filteredAnalytics, isMoving, Pair::new)
            .filter(pair -> !pair.second)
            .map(pair -> pair.first)
            .withLatestFrom(showAwaySubject, (filteredAnalytics, showAway) -> generateChartData(filteredAnalytics, activity, showAway))
            .subscribe(chartData);

        // Waits until all five inputs have a value, then publishes a readout snapshot on every
        // change to any of them.
        addDisposable(Observable.combineLatest(analyticsType, currentState, currentAlert, currentMusic, currentTalk, (type, state, hasAlert, hasMusic, hasTalk) ->
                new AnalyticsTypeStateAlert(type, state, hasAlert, hasMusic, hasTalk)
            ).subscribe(pair -> {
                    Timber.d("dispatch get current music: %s", pair.hasMusic);
                    analyticsTypeStateAlertSubject.onNext(pair);
            }));

        // The repository is the single source for both cursor times; the drag and date pipelines
        // above write to it and these subscriptions read it back.
        repository.bufferedAnalyticsTime().subscribe(bufferedTime);

        repository.analyticsTime().subscribe(dateSubject);

        // The away flag chooses the colour of away minutes in generateChartData.
        repository.currentDevice().map(Device::realmGet$analyticsShowAway).subscribe(showAwaySubject);

        repository.currentDevice().map(Device::realmGet$ambientLightLevel).subscribe(showLightLevelSubject);

        repository.currentDevice().map(Device::realmGet$ambientSoundLevel).subscribe(showSoundLevelSubject);

        // Access is read on the main thread; "live" and "none" both set noAccess to true, while
        // any other value or a missing one clears it. Wrappers without a device are skipped, so
        // the flag keeps its last value.
        addDisposable(repository.currentDeviceWrapper().observeOn(AndroidSchedulers.mainThread())
                .filter(deviceWrapper -> deviceWrapper.device != null)
                .map(deviceWrapper -> deviceWrapper.device)
                .subscribe(d -> {
                    if (d.realmGet$deviceAccess() != null) {
                        if (d.realmGet$deviceAccess().equals("live")) {
                            noAccessSubject.onNext(true);
                        } else if (d.realmGet$deviceAccess().equals("none")) {
                            noAccessSubject.onNext(true);
                        } else {
                            noAccessSubject.onNext(false);
                        }
                    } else {
                        noAccessSubject.onNext(false);
                    }
                }));
    }

    /**
     * Pushes the tapped date and time straight into dateSubject, updating time and the three-day
     * load without passing through the repository or merging the current time of day.
     */
    @Override
    public void calendarDayClicked(DateTime utcTime) {
        dateSubject.onNext(utcTime);
    }

    /**
     * Turns the three-day data into one point per bar. First each day becomes a list with one slot
     * per minute, for both activities and samples; then consecutive slots are grouped by chunk
     * size and averaged; finally fixed axis bounds are chosen for the type. The summary and
     * analytics lists must hold the same days in the same order, because slots are matched by
     * index.
     */
    private FilteredAnalytics filterAnalytics(SummaryAndAnalytics summaryAndAnalytics, int type, boolean isUsingCentigrade, TimeRange timeRange) {
        Timber.d("filter analytics for time: %s", timeRange.currentTime);
        List<SummaryDay> summaryDayList = summaryAndAnalytics.summaries;
        List<AnalyticsDay> analyticsDayList = summaryAndAnalytics.analytics;

        // Midnight of the day before the current time: the origin that points, x positions and
        // currentIndex all measure from.
        DateTime startDate = timeRange.currentTime.minusDays(1).withTimeAtStartOfDay();

        List<List<DeviceActivity>> summaryList = new ArrayList<>();
        for(int summaryIndex = 0; summaryIndex < summaryDayList.size(); ++summaryIndex) {
            SummaryDay summaryDay = summaryDayList.get(summaryIndex);
            // Day bounds run from local midnight to the next midnight, so a normal day has 1440
            // slots and a daylight-saving day has 1380 or 1500.
            DateTime currentDay = summaryDay.day.withTimeAtStartOfDay();
            DateTime nextDay = summaryDay.day.plusDays(1).withTimeAtStartOfDay();
            int minuteIndex = 0;
            List<DeviceActivity> summaryList1 = new ArrayList<>();
            Collections.sort(summaryDay.activities, (a, b) -> a.createdAt.compareTo(b.createdAt));
            Integer prevIndex = null;
            for(DeviceActivity summary: summaryDay.activities) {
                // Only NO_MOVEMENT activities inside this day take a slot; their minute is the
                // whole minutes since midnight, so one created at 00:03:45 lands in slot 3, after
                // placeholders for slots 0 to 2.
                if ((summary.createdAt.isEqual(currentDay) || summary.createdAt.isAfter(currentDay)) && summary.createdAt.isBefore(nextDay) && summary.type.equals("NO_MOVEMENT")) {
                    int minutesFromStart = Minutes.minutesBetween(currentDay, summary.createdAt).getMinutes();
                    while (minuteIndex < minutesFromStart) {
                        DateTime date = currentDay.plusMinutes(minuteIndex);
                        summaryList1.add(new DeviceActivity(date));
                        ++minuteIndex;
                    }
                    // A second NO_MOVEMENT in a minute that is already filled is skipped, so every
                    // minute keeps exactly one entry and the later slots stay aligned with the
                    // analytics list.
                    if ((prevIndex == null) || !(prevIndex == minutesFromStart)) {
                        summaryList1.add(summary);
                        prevIndex = minutesFromStart;
                        ++minuteIndex;
                    }
                }
            }
            // Pads with placeholders to the end of the day, so the list length equals the day's
            // minute count even when the day has no alerts.
            while (minuteIndex < Minutes.minutesBetween(currentDay, nextDay).getMinutes()) {
                DateTime date = currentDay.plusMinutes(minuteIndex);
                summaryList1.add(new DeviceActivity(date));
                ++minuteIndex;
            }
            // Placeholders sit on whole minutes and activities are kept at their own time within
            // their minute, so this sort keeps the slot order intact.
            Collections.sort(summaryList1, (a, b) -> a.createdAt.compareTo(b.createdAt));
            summaryList.add(summaryList1);
        }

        List<List<Analytics>> analyticsList = new ArrayList<>();
        for (int analyticsIndex = 0; analyticsIndex < analyticsDayList.size(); ++analyticsIndex) {
            AnalyticsDay analyticsDay = analyticsDayList.get(analyticsIndex);
            // Same per-minute layout for samples; any state counts, and the single pass relies on
            // the samples already being sorted by time when the lists were zipped.
            DateTime currentDate1 = analyticsDay.day.withTimeAtStartOfDay();
            DateTime nextDate1 = analyticsDay.day.plusDays(1).withTimeAtStartOfDay();
            int minuteIndex1 = 0;
            List<Analytics> analyticsList1 = new ArrayList<>();
            for(Analytics analytics: analyticsDay.analytics) {
                if ((analytics.time.isEqual(currentDate1) || analytics.time.isAfter(currentDate1)) && analytics.time.isBefore(nextDate1)) {
                    int minutesFromStart = Minutes.minutesBetween(currentDate1, analytics.time).getMinutes();
                    while (minuteIndex1 < minutesFromStart) {
                        DateTime date1 = currentDate1.plusMinutes(minuteIndex1);
                        analyticsList1.add(new Analytics(date1));
                        ++minuteIndex1;
                    }
                    // Keeps only the first sample for a given minute, so each minute takes exactly
                    // one slot and later entries of that day stay in place.
                    if (minutesFromStart >= minuteIndex1) {
                        analyticsList1.add(analytics);
                        ++minuteIndex1;
                    }
                }
            }
            // Fills the rest of the day with empty samples so each day yields exactly one slot per
            // minute.
            while (minuteIndex1 < Minutes.minutesBetween(currentDate1, nextDate1).getMinutes()) {
                DateTime date1 = currentDate1.plusMinutes(minuteIndex1);
                analyticsList1.add(new Analytics(date1));
                ++minuteIndex1;
            }
            Collections.sort(analyticsList1, (a, b) -> a.time.compareTo(b.time));
            analyticsList.add(analyticsList1);
        }

        // Aims at about 30 bars across the visible span: below 30 minutes each bar is one minute,
        // otherwise span / 30 minutes. The default 240 gives 8, and 45 gives 1.5, which rounds up
        // to groups of 2 minutes.
        float barWidth = 1.f;
        if (timeRange.span >= 30) {
            barWidth = (float)timeRange.span / 30.f;
        }
        int chunkSize = (int)Math.ceil(barWidth);

        List<AnalyticsPoint> analyticsPointList = new ArrayList<>();
        if (chunkSize > 1) {
            for(int analyticsGroup = 0; analyticsGroup < analyticsList.size(); ++analyticsGroup) {
                List<Analytics> analyticsList1 = analyticsList.get(analyticsGroup);
                List<DeviceActivity> summList = summaryList.get(analyticsGroup);
                List<List<Analytics>> plotGroups = new LinkedList<>();
                List<List<DeviceActivity>> plotActivityGroups = new LinkedList<>();
                // Cuts each day into consecutive groups of chunkSize slots; when the day's length
                // is not a multiple of chunkSize, its last group is shorter. Activity groups use
                // the same bounds so each pairs with its sample group.
                for (int analyticsIndex = 0; analyticsIndex < analyticsList1.size(); analyticsIndex += chunkSize) {
                    int start = analyticsIndex;
                    int end = Math.min(analyticsIndex + chunkSize, analyticsList1.size());
                    plotGroups.add(analyticsList1.subList(start, end));
                    plotActivityGroups.add(summList.subList(start, Math.min(analyticsIndex + chunkSize, summList.size())));
                }
                for (int chunk = 0; chunk < plotGroups.size(); ++chunk) {
                    List<Analytics> analyticsPlotList = plotGroups.get(chunk);
                    List<DeviceActivity> activityPlotList = plotActivityGroups.get(chunk);
                    if (!analyticsPlotList.isEmpty()) {
                        Analytics firstAnalytics = analyticsPlotList.get(0);
                        List<String> states = new ArrayList<>();
                        double d = 0.0;
                        int dIndex = 0;
                        boolean hasTalk = false;
                        boolean hasMusic = false;
                        for(Analytics a: analyticsPlotList) {
                            states.add(a.state);
                            // Breathing averages bpm over breathing minutes only: eight minutes
                            // with six breathing at 30 bpm give 180 / 6 = 30. Temperature likewise
                            // skips no_data minutes, converting each sample to Fahrenheit when
                            // Celsius is off.
                            if (type == ANALYTICS_TYPE_BREATHING) {
                                if (!a.state.equals("breathing")) {
                                } else {
                                    ++dIndex;
                                    d += a.bpm;
                                }
                            } else if (type == ANALYTICS_TYPE_TEMPERATURE) {
                                if (!a.state.equals("no_data")) {
                                    ++dIndex;
                                    d += isUsingCentigrade ? a.temp : Conversions.celsiusToFahrenheit(a.temp);
                                }
                            } else if (type == ANALYTICS_TYPE_HUMIDITY) {
                                // Humidity, light and sound add every minute's value but count
                                // only minutes that are not no_data.
                                d += a.humid;
                                if (!a.state.equals("no_data")) {
                                    ++dIndex;
                                }
                            } else if (type == ANALYTICS_TYPE_LIGHT_LEVEL) {
                                d += a.pctLux;
                                if (!a.state.equals("no_data")) {
                                    ++dIndex;
                                }
                            } else if (type == ANALYTICS_TYPE_SOUND) {
                                d += a.avgSound;
                                // Any minute in the group with file playback or two-way talk marks
                                // the whole bar.
                                if (a.soundState == Analytics.SOUND_STATE_FILE_PLAYBACK) {
                                    hasMusic = true;
                                }
                                if (a.soundState == Analytics.SOUND_STATE_TWO_WAY_TALK) {
                                    hasTalk = true;
                                }
                                if (!a.state.equals("no_data")) {
                                    ++dIndex;
                                }
                            }
                        }
                        // Divides by at least one, so a group with no counted minutes divides its
                        // sum by one instead of failing.
                        d = d / Math.max(1, dIndex);
                        boolean hasAlert = false;
                        // The bar gets an alert when any minute of its group held a NO_MOVEMENT
                        // activity.
                        if (!activityPlotList.isEmpty() && activityPlotList.stream().anyMatch(a -> a.type.equals("NO_MOVEMENT"))) {
                            hasAlert = true;
                        }
                        analyticsPointList.add(new AnalyticsPoint(firstAnalytics.time, d, states, type, hasAlert, hasMusic, hasTalk));
                    }
                }
            }
        } else {
            // One-minute bars: each slot becomes a point with the raw value for the type, and its
            // alert comes from the activity in the same slot of the matching day.
            for (int plotMinuteIndex = 0; plotMinuteIndex < analyticsList.size(); plotMinuteIndex++) {
                List<Analytics> analyticsMinList = analyticsList.get(plotMinuteIndex);
                List<DeviceActivity> summaryMinList = summaryList.get(plotMinuteIndex);
                int analyticsIndex = 0;
                while (analyticsIndex < analyticsMinList.size()) {
                    Analytics a = analyticsMinList.get(analyticsIndex);
                    DeviceActivity summary = summaryMinList.get(analyticsIndex);
                    double d = 0;
                    List<String> states = new ArrayList<>();
                    states.add(a.state);
                    boolean hasMusic = false;
                    boolean hasTalk = false;
                    if (type == ANALYTICS_TYPE_BREATHING) {
                        d = a.bpm;
                    } else if (type == ANALYTICS_TYPE_TEMPERATURE) {
                        d = isUsingCentigrade ? a.temp : Conversions.celsiusToFahrenheit(a.temp);
                    } else if (type == ANALYTICS_TYPE_HUMIDITY) {
                        d = a.humid;
                    } else if (type == ANALYTICS_TYPE_LIGHT_LEVEL) {
                        d = a.pctLux;
                    } else if (type == ANALYTICS_TYPE_SOUND) {
                        d = a.avgSound;
                        hasMusic = a.soundState == Analytics.SOUND_STATE_FILE_PLAYBACK;
                        hasTalk = a.soundState == Analytics.SOUND_STATE_TWO_WAY_TALK;
                    }
                    boolean hasAlert = summary.type.equals("NO_MOVEMENT");
                    analyticsPointList.add(new AnalyticsPoint(a.time, d, states, type, hasAlert, hasMusic, hasTalk));
                    ++analyticsIndex;
                }
            }
        }

        // Axis bounds are fixed per type and do not depend on the data; temperature switches
        // between a Celsius and a Fahrenheit pair, and an unknown type keeps 99999 and -1.
        double minValue = 99999;
        double maxValue = -1;
        if (type == ANALYTICS_TYPE_BREATHING) {
            minValue = 10.0;
            maxValue = 60.0;
        } else if (type == ANALYTICS_TYPE_TEMPERATURE) {
            if (isUsingCentigrade) {
                minValue = 5;
                maxValue = 38;
            } else {
                minValue = 45;
                maxValue = 100;
            }
        } else if (type == ANALYTICS_TYPE_HUMIDITY) {
            minValue = 0.0;
            maxValue = 100.0;
        } else if (type == ANALYTICS_TYPE_LIGHT_LEVEL) {
            minValue = 0.0;
            maxValue = 100.0;
        } else if (type == ANALYTICS_TYPE_SOUND) {
            minValue= 0.0;
            maxValue = 60.0;
        }

        // Orders points by time across all three days so that a point's index matches its group's
        // position from startDate.
        Collections.sort(analyticsPointList, (a, b) -> a.time.compareTo(b.time));

        return new FilteredAnalytics(analyticsPointList, type, timeRange, minValue, maxValue, barWidth, startDate);
    }

    /**
     * Maps a time to a bar index by dividing the minutes since startDate by the chunk size
     * computed the same way as in filterAnalytics. For example, 02:00 today with a start at
     * midnight yesterday and chunk size 8 gives 1560 / 8 = 195, which is the 16th bar of today
     * after yesterday's 180.
     */
    private int currentIndex(FilteredAnalytics filteredAnalytics, DateTime date) {
        float barWidth = 1.f;
        if (filteredAnalytics.range.span >= 30) {
            barWidth = (float)filteredAnalytics.range.span / 30.f;
        }
        int chunkSize = (int)Math.ceil(barWidth);
        int index = Minutes.minutesBetween(filteredAnalytics.startDate, date).getMinutes() / chunkSize;
        return index;
    }

    /**
     * Returns null when the index falls outside the point list, for example before any data has
     * been filtered for that window.
     */
    private AnalyticsPoint currentPoint(FilteredAnalytics filteredAnalytics, DateTime date) {
        int index = currentIndex(filteredAnalytics, date);
        if (index >= 0 && index < filteredAnalytics.points.size()) {
            return filteredAnalytics.points.get(index);
        }
        return null;
    }

    /**
     * Reads 0 when no point covers the time, so the display shows zero instead of nothing.
     */
    private double currentValue(FilteredAnalytics filteredAnalytics, DateTime date) {
        AnalyticsPoint point = currentPoint(filteredAnalytics, date);
        Timber.d("getting current value for time: %s", date);
        if (point != null) {
            Timber.d("current value for time is: %s", point.value);
            return point.value;
        } else {
            Timber.d("current value for time is null (0)");
            return 0;
        }
    }

    /**
     * Picks the dominant state of the bar: breathing or movement by majority, with a tie going to
     * breathing, so [breathing, movement, movement] gives movement and [breathing, movement] gives
     * breathing. Otherwise the order is no_movement, then away, then no_data.
     */
    private String currentState(FilteredAnalytics filteredAnalytics, DateTime date) {
        AnalyticsPoint point = currentPoint(filteredAnalytics, date);
        if (point == null) {
            return "no_data";
        }
        int breathingCount = 0;
        int movementCount = 0;
        for (String state: point.states) {
            if (state.equals("breathing")) {
                ++breathingCount;
            } else if (state.equals("movement")) {
                ++movementCount;
            }
        }

        if (point.states.contains("movement") || point.states.contains("breathing")) {
            if (movementCount > breathingCount) {
                return "movement";
            } else {
                return "breathing";
            }
        }

        if (point.states.contains("no_movement")) {
            return "no_movement";
        }

        if (point.states.contains("away")) {
            return "away";
        }

        return "no_data";
    }

    /**
     * False when no point covers the time; the talk and music readers below follow the same rule.
     */
    private boolean currentAlert(FilteredAnalytics filteredAnalytics, DateTime date) {
        AnalyticsPoint point = currentPoint(filteredAnalytics, date);
        if (point != null) {
            return point.hasAlert;
        }
        return false;
    }

    private boolean currentTalk(FilteredAnalytics filteredAnalytics, DateTime date) {
        AnalyticsPoint point = currentPoint(filteredAnalytics, date);
        if (point != null) {
            return point.hasTalk;
        }
        return false;
    }

    private boolean currentMusic(FilteredAnalytics filteredAnalytics, DateTime date) {
        AnalyticsPoint point = currentPoint(filteredAnalytics, date);
        Timber.d("get current music for %s = %s", date, point);
        if (point != null) {
            Timber.d("music for get current music for %s = %s", date, point.hasMusic);
            return point.hasMusic;
        }
        return false;
    }

    /**
     * Centres the span on the given time, half on each side using integer halves, so an odd span
     * of 45 shows 22 minutes on either side. If the end passes the last millisecond of today, it
     * is pinned there and the start is set a full span earlier: span 240 at 23:00 ends at
     * 23:59:59.999 and starts four hours before. The current time itself is left unchanged.
     */
    private TimeRange timeRange(DateTime time, int span) {
        DateTime startTime = time.minusMinutes(span / 2);
        DateTime endTime = time.plusMinutes(span / 2);
        DateTime limitTime = new DateTime().plusDays(1).withTimeAtStartOfDay().minusMinutes(1);
        if (endTime.isAfter(limitTime.millisOfDay().withMaximumValue())) {
            endTime = limitTime.millisOfDay().withMaximumValue();
            startTime = endTime.minusMinutes(span);
        }
        return new TimeRange(startTime, time, endTime, span);
    }

    /**
     * Builds three bar sets from the points: stacked value bars, full-height state bars coloured
     * by dominant state, and thin alert markers. All three share x positions in minutes from
     * startDate, so they line up on one axis.
     */
    private ChartData generateChartData(FilteredAnalytics filteredAnalytics, Activity activity, boolean showAway) {
        // Resource values
        float eventBarWidth = filteredAnalytics.barWidth / 2.f;
        int blue4 = ContextCompat.getColor(activity, R.color.blue4);
        int gold3 = ContextCompat.getColor(activity, R.color.gold3);
        int green2 = ContextCompat.getColor(activity, R.color.green2);
        int pink2 = ContextCompat.getColor(activity, R.color.pink2);
        int gray1 = ContextCompat.getColor(activity, R.color.gray1);
        int otherColor = ContextCompat.getColor(activity, R.color.pink2);
        // Plot values
        List<BarEntry> barEntries = new ArrayList<>();
        List<BarEntry> stateEntries = new ArrayList<>();
        List<Integer> stateColors = new ArrayList<>();
        List<BarEntry> alertEntries = new ArrayList<>();

        for (AnalyticsPoint a: filteredAnalytics.points) {
            int minutesFromStart = Minutes.minutesBetween(filteredAnalytics.startDate, a.time).getMinutes();
            // A point at 00:16 of the start day with 8-minute bars gets x = 16 + 4 = 20.
            float x = (float)minutesFromStart + eventBarWidth;
            // The state bars are always height 10; only the colours added to stateColors carry
            // information, so exactly one colour is added per state entry below, in the same
            // order.
            stateEntries.add(new BarEntry(x, 10.f));
            if (a.hasAlert) {
                alertEntries.add(new BarEntry(x, 4));
            } else {
                alertEntries.add(new BarEntry(x, 0));
            }

            boolean showState = true;

            int breathingCount = 0;
            int movementCount = 0;
            for (String state: a.states) {
                if (state.equals("breathing")) {
                    ++breathingCount;
                } else if (state.equals("movement")) {
                    ++movementCount;
                }
            }

            // Colours follow the same majority rule as currentState, so the strip matches the
            // readout.
            if (a.states.contains("movement") || a.states.contains("breathing")) {
                if (movementCount > breathingCount) {
                    // green
                    stateColors.add(green2);
                } else {
                    // blue
                    stateColors.add(blue4);
                }
            } else if (a.states.contains("no_movement")) {
                // pink
                stateColors.add(otherColor);
            } else if (a.states.contains("away")) {
                // With away display turned off, away minutes take the same colour as no_movement.
                if (showAway) {
                    // yellow
                    stateColors.add(gold3);
                } else {
                    stateColors.add(otherColor);
                }
            } else {
                // gray
                stateColors.add(gray1);
                // Minutes without a recognised state are shown grey, and for sound this also
                // replaces the value bar with an empty one.
                showState = false;
            }

            // Each value bar has four stacked segments: value, music, talk and a remainder up to
            // maxValue, matching the four gradients set on the dataset below. Values are truncated
            // to whole numbers, so 31.7 bpm is drawn as 31 with a remainder of 29 against a bound
            // of 60.
            switch (filteredAnalytics.type) {
                case ANALYTICS_TYPE_BREATHING: {
                    // For breathing, only a bar whose group breathes at least as often as it moves
                    // shows a value; every other bar is drawn as a full-height remainder.
                    if (!(a.states.contains("movement") || a.states.contains("breathing"))) {
                        if (a.states.contains("no_movement") || a.states.contains("away")) {
                            barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue }));
                        } else {
                            barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue}));
                        }
                    } else if (movementCount > breathingCount) {
                        barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue }));
                    } else {
                        barEntries.add(new BarEntry(x, new float[] {(long)a.value, 0, 0, (long)filteredAnalytics.maxValue -(long)a.value}));
                    }
                    break;
                }
                case ANALYTICS_TYPE_TEMPERATURE:
                case ANALYTICS_TYPE_HUMIDITY:
                case ANALYTICS_TYPE_LIGHT_LEVEL: {
                    barEntries.add(new BarEntry(x, new float[] {(long)a.value, 0, 0, (long)filteredAnalytics.maxValue -(long)a.value }));
                    break;
                }
                case ANALYTICS_TYPE_SOUND: {
                    if (a.hasTalk) {
                        if (showState) {
                            // Sound values are shifted up by 60 before stacking, and the remainder
                            // fills up to maxValue; a value of -20, say, draws a 40 segment and a
                            // remainder of 20. Talk goes in the third segment and music in the
                            // second, and talk wins when both are present.
                            barEntries.add(new BarEntry(x, new float[] {0, 0, (long)(a.value + 60), (long)filteredAnalytics.maxValue -(long)(a.value + 60) }));
                        } else {
                            barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue}));
                        }
                    } else if (a.hasMusic) {
                        if (showState) {
                            barEntries.add(new BarEntry(x, new float[] {0, (long)(a.value + 60), 0, (long)filteredAnalytics.maxValue -(long)(a.value + 60) }));
                        } else {
                            barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue}));
                        }
                    } else if (showState)  {
                        barEntries.add(new BarEntry(x, new float[] {(long)a.value + 60, 0, 0, (long)filteredAnalytics.maxValue -(long)(a.value + 60) }));
                    } else {
                        barEntries.add(new BarEntry(x, new float[] {0, 0, 0, (long)filteredAnalytics.maxValue}));
                    }
                    break;
                }
            }
        }

        // Setup gradient colors
        BarDataSet bdSet = new BarDataSet(barEntries, "Values");
        bdSet.setDrawValues(false);
        bdSet.setHighlightEnabled(false);

        int white3 = ContextCompat.getColor(activity, R.color.white3);
        GradientColor whiteGradient = new GradientColor(white3, white3);
        int analyticsMusicColor = ContextCompat.getColor(activity, R.color.analytics_gradient_music);
        GradientColor musicGradient   = new GradientColor(analyticsMusicColor, analyticsMusicColor);
        int analyticsTalkColor = ContextCompat.getColor(activity, R.color.analytics_gradient_talk);
        GradientColor talkGradient   = new GradientColor(analyticsTalkColor, analyticsTalkColor);

        // Every gradient list has four entries in segment order: the type's own gradient, music,
        // talk and white for the remainder.
        List<GradientColor> breathingGradientColors = new ArrayList<>();
        int breathingColor = ContextCompat.getColor(activity, R.color.breathing_gradient_top);
        breathingGradientColors.add(new GradientColor(ContextCompat.getColor(activity, R.color.blue4), breathingColor));
        breathingGradientColors.add(musicGradient);
        breathingGradientColors.add(talkGradient);
        breathingGradientColors.add(whiteGradient);

        List<GradientColor> temperatureGradientColors = new ArrayList<>();
        int temperatureTopColor = ContextCompat.getColor(activity, R.color.pink2);
        int temperatureBottomColor = ContextCompat.getColor(activity, R.color.blue4);
        temperatureGradientColors.add(new GradientColor(temperatureBottomColor, temperatureTopColor));
        temperatureGradientColors.add(musicGradient);
        temperatureGradientColors.add(talkGradient);
        temperatureGradientColors.add(whiteGradient);

        List<GradientColor> humidityGradientColors = new ArrayList<>();
        int humidityTopColor = ContextCompat.getColor(activity, R.color.blue4);
        int humidityBottomColor = ContextCompat.getColor(activity, R.color.gold2);
        humidityGradientColors.add(new GradientColor(humidityBottomColor, humidityTopColor));
        humidityGradientColors.add(musicGradient);
        humidityGradientColors.add(talkGradient);
        humidityGradientColors.add(whiteGradient);

        List<GradientColor> lightLevelGradientColors = new ArrayList<>();
        int lightLevelTopColor = ContextCompat.getColor(activity, R.color.gold2);
        int lightLevelBottomColor = ContextCompat.getColor(activity, R.color.gray4);
        lightLevelGradientColors.add(new GradientColor(lightLevelBottomColor, lightLevelTopColor));
        lightLevelGradientColors.add(musicGradient);
        lightLevelGradientColors.add(talkGradient);
        lightLevelGradientColors.add(whiteGradient);

        List<GradientColor> soundGradientColors = new ArrayList<>();
        int soundTopColor = ContextCompat.getColor(activity, R.color.blue4);
        int soundBottomColor = ContextCompat.getColor(activity, R.color.sound_gradient_bottom);
        soundGradientColors.add(new GradientColor(soundBottomColor, soundTopColor));
        soundGradientColors.add(musicGradient);
        soundGradientColors.add(talkGradient);
        soundGradientColors.add(whiteGradient);

        if (filteredAnalytics.type == ANALYTICS_TYPE_BREATHING) {
            bdSet.setGradientColors(breathingGradientColors);
        } else if (filteredAnalytics.type == ANALYTICS_TYPE_TEMPERATURE) {
            bdSet.setGradientColors(temperatureGradientColors);
        } else if (filteredAnalytics.type == ANALYTICS_TYPE_HUMIDITY) {
            bdSet.setGradientColors(humidityGradientColors);
        } else if (filteredAnalytics.type == ANALYTICS_TYPE_LIGHT_LEVEL) {
            bdSet.setGradientColors(lightLevelGradientColors);
        } else if (filteredAnalytics.type == ANALYTICS_TYPE_SOUND) {
            bdSet.setGradientColors(soundGradientColors);
        }

        BarData barData = new BarData();
        // Value bars take 80% of the group width, which leaves a gap between neighbours; state
        // bars below use the full width.
        barData.setBarWidth(filteredAnalytics.barWidth * 0.8f);
        barData.setHighlightEnabled(false);
        // A dataset is added only when it has entries, so an empty day or an unknown type produces
        // no value series instead of an empty one.
        if (!barEntries.isEmpty()) {
            barData.addDataSet(bdSet);
        }

        BarDataSet set = new BarDataSet(stateEntries, "State");
        set.setColors(stateColors);
        set.setDrawValues(false);
        set.setHighlightEnabled(false);

        BarData eventBarData = new BarData();
        eventBarData.setBarWidth(filteredAnalytics.barWidth);
        eventBarData.setHighlightEnabled(false);

        if (!stateEntries.isEmpty()) {
            eventBarData.addDataSet(set);
        }

        // The visible width in minutes, for example 240 for the default span; the range's start
        // and end come from timeRange, including its clamp at the end of today.
        float xRange = Minutes.minutesBetween(filteredAnalytics.range.startTime, filteredAnalytics.range.endTime).getMinutes();

        // Setup alert colors
        List<Integer> dataColorList = new ArrayList<>();
        // Alert bars use a single pink colour; entries without an alert have height 0 and do not
        // show.
        dataColorList.add(pink2);
        BarDataSet alertSet = new BarDataSet(alertEntries, "Alert");
        alertSet.setColors(dataColorList);
        alertSet.setDrawValues(false);
        alertSet.setHighlightEnabled(false);

        BarData alertBarData = new BarData();
        // Alert markers are a tenth of the group width, drawn as thin ticks over the bars.
        alertBarData.setBarWidth(filteredAnalytics.barWidth * 0.1f);
        alertBarData.setHighlightEnabled(false);

        if (!alertEntries.isEmpty()) {
            alertBarData.addDataSet(alertSet);
        }

        // The argument order places the value bars, state bars and alert bars into the
        // combinedData, barData and eventBarData fields respectively, and the axis bounds are
        // truncated to integers.
        return new ChartData((int)filteredAnalytics.minValue, (int)filteredAnalytics.maxValue, filteredAnalytics.range, filteredAnalytics.startDate, barData, eventBarData, xRange, alertBarData);
    }
}
