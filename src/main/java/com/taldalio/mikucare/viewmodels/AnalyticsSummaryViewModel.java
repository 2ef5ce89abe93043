/*
 * Builds everything an analytics screen shows for one device on one selected day, as a web of
 * RxJava subjects wired once in the constructor. The current device id and the selected date form
 * a device-date pair. That pair drives two parallel loads, a daily summary and per-minute
 * analytics records. Each load reads a cached copy for past days, fetches from the client for
 * today or on a cache miss, and writes fetched results back to the repository. The summary yields
 * headline figures and a sorted activity list, which becomes pink event bars. The minute records
 * are padded to one entry per minute and then split into a night window (17:00 the day before to
 * 10:00) and a day window (10:00 to 17:00). Each window is cut into 5-minute groups and coloured
 * as four stacked bar layers. The same constructor also relays calendar, bottom sheet, share and
 * save events and decides when to raise a feedback prompt.
 */
package com.taldalio.mikucare.viewmodels;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Analytics;
import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.models.User;
import com.taldalio.mikucare.services.responses.AnalyticsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;
import com.taldalio.mikucare.viewmodels.data.AnalyticsDay;
import com.taldalio.mikucare.viewmodels.data.DayNightBarData;
import com.taldalio.mikucare.viewmodels.data.DayNightSegmentedBarData;
import com.taldalio.mikucare.viewmodels.data.DeviceDate;
import com.taldalio.mikucare.viewmodels.data.DeviceDateAnalyticsResponse;
import com.taldalio.mikucare.viewmodels.data.DeviceDateAnalyticsSummaryResponse;
import com.taldalio.mikucare.viewmodels.data.SummaryDay;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.IllegalInstantException;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * All pipelines are subscribed in the constructor, and the public input methods only push a value
 * into a subject. Outputs are BehaviorSubjects, so a view that subscribes late still gets the
 * latest chart or figure at once.
 */
public class AnalyticsSummaryViewModel extends MikuViewModel {

    /**
     * Tag passed to Timber for every log line of the load pipelines.
     */
    private static final String TAG = "AnalyticsSummaryVM";

    /**
     * Bottom sheet keys stored by the repository; NONE means no sheet is open, and the toggle
     * logic near the end of the constructor treats it as the only state from which a sheet can
     * open.
     */
    public static final String BOTTOM_SHEET_ANALYTICS_NONE = "analytics_none";
    public static final String BOTTOM_SHEET_ANALYTICS_DAILY = "analytics_daily";
    public static final String BOTTOM_SHEET_ANALYTICS_NIGHT = "analytics_night";
    public static final String BOTTOM_SHEET_ANALYTICS_DAY = "analytics_day";
    /**
     * 1440 minutes; the analytics filler pads to twice this, 2880 entries, covering the day before
     * and the selected day from midnight.
     */
    private static final int MINUTES_IN_DAY = 24 * 60;

    /**
     * A PublishSubject keeps no value, so a resume that happens before the feedback pipeline
     * subscribes is lost; combineLatest there also waits for at least one resume before anything
     * can fire.
     */
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    public void onResume() {
        onResumeSubject.onNext(true);
    }

    private final PublishSubject<Boolean> clickCalendarSubject;
    /**
     * The click is paired with the latest date by withLatestFrom, so a click before any date has
     * arrived is dropped rather than queued.
     */
    public void clickCalendar() {
        clickCalendarSubject.onNext(true);
    }

    /**
     * The date goes to the repository, not to dateSubject; this view model only sees a date
     * through the repository.analyticsTime() stream it subscribes to near the end of the
     * constructor.
     */
    public void setDate(DateTime date) {
        repository.analyticsTime(date);
    }

    private final PublishSubject<String> toggleBottomSheetSubject;
    /**
     * The key passed here is what opens when no sheet is open; if one is open, any key closes it.
     */
    public void toggleBottomSheet(String whichExpand) {
        toggleBottomSheetSubject.onNext(whichExpand);
    }

    /**
     * Bundles the chosen day's summary figures with the temperature unit flag and the date, so the
     * view gets all three in one emission from combineLatest.
     */
    public static class DataWrapper {
        public final AnalyticsSummaryData data;
        public final boolean isUsingCelsius;
        public final DateTime date;
        DataWrapper(AnalyticsSummaryData data, boolean isUsingCelsius, DateTime date) {
            this.data = data;
            this.isUsingCelsius = isUsingCelsius;
            this.date = date;
        }
    }

    /**
     * Central input, fed from the repository; the device-date key, the event chart, the segmented
     * charts, the data wrapper and the calendar all read it.
     */
    private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
    public Observable<DateTime> date() {
        return dateSubject;
    }

    /**
     * Holds one day's summary fields picked out of the summary response; fields stay at their
     * defaults when no entry matches the day.
     */
    private final BehaviorSubject<AnalyticsSummaryData> allDataSubject = BehaviorSubject.create();
    private final BehaviorSubject<DataWrapper> dataSubject = BehaviorSubject.create();
    public Observable<DataWrapper> data() { return dataSubject; }

    private final BehaviorSubject<Boolean> isUsingCelsiusSubject = BehaviorSubject.create();

    /**
     * Activity list of the selected day, sorted by createdAt before it lands here.
     */
    private final BehaviorSubject<List<DeviceActivity>> allActivitySubject = BehaviorSubject.create();

    /**
     * Night event bars: a pink bar for each 5-minute group that holds a NO_MOVEMENT activity
     * between 17:00 the day before and 10:00.
     */
    private final BehaviorSubject<BarData> nightBarEventDataSubject = BehaviorSubject.create();
    public Observable<BarData> nightBarEventData() {
        return nightBarEventDataSubject;
    }

    /**
     * The four night layers below share the same x positions and bar width; only their colour
     * lists differ, so the view can stack them into one coloured strip.
     */
    private final BehaviorSubject<BarData> nightAwayBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> nightAwayBarData() {
        return nightAwayBarDataSubject;
    }
    private final BehaviorSubject<BarData> nightSleepBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> nightSleepBarData() {
        return nightSleepBarDataSubject;
    }
    private final BehaviorSubject<BarData> nightMovementBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> nightMovementBarData() {
        return nightMovementBarDataSubject;
    }
    /**
     * Transparent, taller layer that carries each group's start time in epoch millis as entry data
     * and is the only night layer with highlighting on.
     */
    private final BehaviorSubject<BarData> nightTimeBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> nightTimeBarData() {
        return nightTimeBarDataSubject;
    }

    private final BehaviorSubject<BarData> dayAwayBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> dayAwayBarData() {
        return dayAwayBarDataSubject;
    }

    private final BehaviorSubject<BarData> daySleepBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> daySleepBarData() { return daySleepBarDataSubject; }

    private final BehaviorSubject<BarData> dayMovementBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> dayMovementBarData() { return dayMovementBarDataSubject; }

    /**
     * Day counterpart of the time layer, with start times measured from 10:00.
     */
    private final BehaviorSubject<BarData> dayTimeBarDataSubject = BehaviorSubject.create();
    public Observable<BarData> dayTimeBarData() { return dayTimeBarDataSubject; }

    private final BehaviorSubject<BarData> dayBarEventDataSubject = BehaviorSubject.create();
    public Observable<BarData> dayBarEventData() {
        return dayBarEventDataSubject;
    }

    /**
     * Emits the currently selected date each time the calendar is clicked.
     */
    private final PublishSubject<DateTime> showCalendarSubject;
    public Observable<DateTime> showCalendar() { return showCalendarSubject; }

    private final PublishSubject<String> shareAnalyticsSubject;
    public Observable<String> shareAnalytics() { return shareAnalyticsSubject; }

    private final PublishSubject<String> saveAnalyticsSubject;
    public Observable<String> saveAnalytics() { return saveAnalyticsSubject; }

    /**
     * Mirrors the device's analyticsShowAway flag; it decides whether away-only groups are drawn
     * gold or blank white.
     */
    private final BehaviorSubject<Boolean> showAwaySubject;
    public Observable<Boolean> showAway() { return showAwaySubject; }

    private final PublishSubject<Boolean> showFeedbackDialogSubject;
    public Observable<Boolean> showFeedbackDialog() {
        return showFeedbackDialogSubject;
    }

    /**
     * Emits true for each device whose historyDisplay is anything but "analytics"; Objects.equals
     * makes a null value count as not equal, so null also yields true.
     */
    public Observable<Boolean> showPaywall() {
        return repository.currentDevice()
                .map(d -> !Objects.equals(d.realmGet$historyDisplay(), "analytics"));
    }

    /**
     * The activity is used here only to resolve colour resources; nothing keeps a reference to it
     * after construction.
     */
    public AnalyticsSummaryViewModel(MikuApplication mikuApplication, Activity activity) {
        super(mikuApplication);

        // Height of every state and event bar; the time layer uses four times this, 60, so its
        // invisible bar spans the full strip for touch lookup.
        final float sleepEntryValue = 15f;

        clickCalendarSubject = PublishSubject.create();
        showCalendarSubject = PublishSubject.create();
        toggleBottomSheetSubject = PublishSubject.create();
        shareAnalyticsSubject = PublishSubject.create();
        saveAnalyticsSubject = PublishSubject.create();
        showAwaySubject = BehaviorSubject.create();
        showFeedbackDialogSubject = PublishSubject.create();

        // Time zone id is read once at construction and sent with every analytics request, so a
        // zone change while the view model lives is not picked up.
        String timeZoneId = DateTimeZone.getDefault().getID();

        // Colours are resolved once into ARGB ints and captured by the chart lambdas below.
        final int colorBlue = ContextCompat.getColor(activity, R.color.blue4);
        final int colorGold = ContextCompat.getColor(activity, R.color.gold3);
        final int colorGreen = ContextCompat.getColor(activity, R.color.green2);
        final int colorPink = ContextCompat.getColor(activity, R.color.pink2);
        final int colorGray = ContextCompat.getColor(activity, R.color.gray1);
        final int colorWhite = ContextCompat.getColor(activity, R.color.white2);
        ContextCompat.getColor(activity, R.color.pink2);

        // Key for both load pipelines; it only changes when the device id or the formatted day
        // changes.
        final BehaviorSubject<DeviceDate> deviceDateSubject = BehaviorSubject.create();
        final BehaviorSubject<DeviceDate> previousDaySubject = BehaviorSubject.create();

        // combineLatest waits until both a device id and a date exist. The equality check treats
        // two pairs with the same device id and the same formattedDate as one, so a new date on
        // the same day triggers no reload.
        Observable.combineLatest(
                repository.currentDeviceId(),
                dateSubject,
                DeviceDate::new)
                .distinctUntilChanged((a, b) -> (
                        a.deviceId.equals(b.deviceId) &&
                        a.formattedDate.equals(b.formattedDate)))
                .subscribe(deviceDateSubject);

        deviceDateSubject.map(deviceDate -> {
            DateTime previousDate = deviceDate.date.minusDays(1);
            return new DeviceDate(deviceDate.deviceId, previousDate);
        }).subscribe(previousDaySubject);

        // summary

        final BehaviorSubject<DeviceDate> remoteSummarySubject = BehaviorSubject.create();
        // Receives responses from either the cache or the network, already tagged with the pair
        // they belong to.
        final BehaviorSubject<DeviceDateAnalyticsSummaryResponse> summarySubject = BehaviorSubject.create();
        final BehaviorSubject<SummaryDay> summaryDaySubject = BehaviorSubject.create();

        // Day format used both to tell whether the selected day is today and to build cache keys.
        final DateTimeFormatter summaryYMD = DateTimeFormat.forPattern("yyyy-MM-dd");

        // Local-first summary load: past days with a cached copy are served from the repository;
        // anything else is sent to the remote pipeline.
        addDisposable(deviceDateSubject.subscribe(deviceDate -> {
            Timber.tag(TAG).d("getting local today summary deviceId=%s date=%s", deviceDate.deviceId, deviceDate.formattedDate);

            // Today is taken from the device clock in the default zone at the moment the pair
            // arrives.
            String formattedToday = new DateTime().toString(summaryYMD);

            boolean isToday = deviceDate.formattedDate.equals(formattedToday);

            String yesterday = deviceDate.date.minusDays(1).toString(summaryYMD);
            String formattedDate = deviceDate.formattedDate;
            // Cache key is the day before and the selected day joined by an underscore, matching
            // the range the remote call asks for.
            String todayBuckets = yesterday + "_" + formattedDate;

            AnalyticsSummaryResponse localData = repository.getAnalyticsSummary(deviceDate.deviceId, todayBuckets);

            // Today is always refetched because its data is still growing; the cache is only
            // trusted for finished days or skipped when empty.
            if (isToday || localData == null) {
                remoteSummarySubject.onNext(deviceDate);
            } else {
                Timber.tag(TAG).d("we have local today summary for deviceId=%s data=%s", deviceDate.deviceId, deviceDate.formattedDate);
                summarySubject.onNext(new DeviceDateAnalyticsSummaryResponse(deviceDate, localData));
            }
        }));

        // flatMapSingle keeps every in-flight request. A fast change of date can let an older
        // response arrive after a newer one, so only the response for the current date is emitted.
        addDisposable(remoteSummarySubject.flatMapSingle(deviceDate -> {
            Timber.tag(TAG).d("fetching remote today summary deviceId=%s date=%s", deviceDate.deviceId, deviceDate.formattedDate);
            String yesterday = deviceDate.date.minusDays(1).toString(summaryYMD);
            String today = deviceDate.formattedDate;
            // Asks the client for the summary over the two days; the result is tagged with the
            // pair that caused the request so the subscriber can cache and match it.
            return client.deviceAnalyticsSummary(deviceDate.deviceId, yesterday, today)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .map(r -> new DeviceDateAnalyticsSummaryResponse(deviceDate, r));
        }).subscribe(remoteResponse -> {
            Timber.tag(TAG).d("fetched remote today summary");
            // The key is rebuilt from the response's own pair, so the cache entry belongs to the
            // requested day even if the selection has moved on.
            String yesterday = remoteResponse.deviceDate.date.minusDays(1).toString(summaryYMD);
            String formattedDate = remoteResponse.deviceDate.formattedDate;
            String todayBuckets = yesterday + "_" + formattedDate;
            repository.setAnalyticsSummary(remoteResponse.deviceDate.deviceId, todayBuckets, remoteResponse.response);

            // Identity comparison works because distinctUntilChanged keeps equal pairs out, so the
            // subject still holds the exact object that started this request. Switching away and
            // back creates a new object, so a response for the older object is cached but not
            // shown.
            if (remoteResponse.deviceDate == deviceDateSubject.getValue()) {
                summarySubject.onNext(remoteResponse);
            }
        }));

        // Unwraps the response into the selected day, its summary entries and its activities.
        summarySubject.map(response -> {
            Timber.tag(TAG).d("mapping today response to summary day");
            return new SummaryDay(response.deviceDate.date, response.response.data, response.response.activity);
        }).subscribe(summaryDaySubject);

        // Picks out the one summary entry whose calendar day equals the selected day; if several
        // match, the last one wins.
        summaryDaySubject.map(summaryDay -> {
            AnalyticsSummaryData d = new AnalyticsSummaryData();

            //filter summary data to get today's
            for (AnalyticsSummaryData sd : summaryDay.summaryData) {
                // Year, month and day are read in UTC, so an entry stamped at UTC midnight keeps
                // its own calendar day whatever the device zone.
                int year = sd.date.withZone(DateTimeZone.UTC).getYear();
                int monthOfYear = sd.date.withZone(DateTimeZone.UTC).getMonthOfYear();
                int dayOfMonth = sd.date.withZone(DateTimeZone.UTC).getDayOfMonth();

                // That UTC day is rebuilt as local midnight in the default zone, and the
                // comparison below is against the selected day's local midnight.
                DateTime startOfSummaryDay = new DateTime()
                        .withYear(year)
                        .withMonthOfYear(monthOfYear)
                        .withDayOfMonth(dayOfMonth)
                        .withTime(0, 0, 0, 0);

                if (startOfSummaryDay.isEqual(summaryDay.day.withTime(0, 0, 0, 0))) {
                    d.nightSleepDuration = sd.nightSleepDuration;
                    d.nightBedtime = sd.nightBedtime;
                    d.nightWaketime = sd.nightWaketime;
                    d.nightSleepQuality = sd.nightSleepQuality;
                    d.nightAvgOnset = sd.nightAvgOnset;
                    d.daySleepDuration = sd.daySleepDuration;
                    d.dayNumNaps = sd.dayNumNaps;
                    d.dayAvgDuration = sd.dayAvgDuration;
                    d.daySleepQuality = sd.daySleepQuality;
                    d.dayAvgOnset = sd.dayAvgOnset;
                    d.totalAvgBpm = sd.totalAvgBpm;
                    d.totalAvgTemp = sd.totalAvgTemp;
                    d.totalAvgHumid = sd.totalAvgHumid;
                }
            }

            return d;
        }).subscribe(allDataSubject);

        summaryDaySubject.map(summaryDay -> {
            List<DeviceActivity> activities = summaryDay.activities;
            // Sorts the activity list in place by createdAt; the event chart walks it with a
            // cursor that only moves forward, so it needs ascending order.
            Collections.sort(activities, (lhs, rhs) -> lhs.createdAt.compareTo(rhs.createdAt));
            return activities;
        }).subscribe(allActivitySubject);

        // analytics

        final BehaviorSubject<DeviceDate> remoteAnalyticsSubject = BehaviorSubject.create();
        // Same layout as the summary subjects: raw tagged response, unwrapped day, then a padded
        // day with one entry per minute.
        final BehaviorSubject<DeviceDateAnalyticsResponse> analyticsResponseSubject = BehaviorSubject.create();
        final BehaviorSubject<AnalyticsDay> analyticsDaySubject = BehaviorSubject.create();
        final BehaviorSubject<AnalyticsDay> filledAnalyticsDaySubject = BehaviorSubject.create();

        // Same local-first rule as the summary load, using the same key form but a separate
        // analytics cache.
        addDisposable(deviceDateSubject.subscribe(deviceDate -> {
            Timber.tag(TAG).d("getting local today analytics deviceId=%s date=%s", deviceDate.deviceId, deviceDate.formattedDate);

            String formattedToday = new DateTime().toString(summaryYMD);

            boolean isToday = deviceDate.formattedDate.equals(formattedToday);

            String yesterday = deviceDate.date.minusDays(1).toString(summaryYMD);
            String formattedDate = deviceDate.formattedDate;
            String todayBuckets = yesterday + "_" + formattedDate;
            AnalyticsResponse localData = repository.getAnalytics(deviceDate.deviceId, todayBuckets);

            if (isToday || localData == null) {
                remoteAnalyticsSubject.onNext(deviceDate);
            } else {
                Timber.tag(TAG).d("we have local today analytics for deviceId=%s data=%s", deviceDate.deviceId, deviceDate.formattedDate);
                analyticsResponseSubject.onNext(new DeviceDateAnalyticsResponse(deviceDate, localData));
            }
        }));

        addDisposable(remoteAnalyticsSubject.flatMapSingle(deviceDate -> {
            Timber.tag(TAG).d("fetching remote today analytics deviceId=%s date=%s", deviceDate.deviceId, deviceDate.formattedDate);
            // The remote window runs from 17:00 the day before to 17:00 on the selected day, sent
            // as epoch seconds in the day's zone, which spans both chart windows.
            long today = deviceDate.date.withTime(17, 0, 0, 0).getMillis() / 1000;
            long yesterday = deviceDate.date.minusDays(1).withTime(17, 0, 0, 0).getMillis() / 1000;
            return client.deviceAnalytics(deviceDate.deviceId, timeZoneId, yesterday, today)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .map(r -> new DeviceDateAnalyticsResponse(deviceDate, r));
        }).subscribe(remoteResponse -> {
            // Caches the fetched analytics under the same key the local lookup uses, built from
            // the response's own pair.
            String yesterday = remoteResponse.deviceDate.date.minusDays(1).toString(summaryYMD);
            String todayBuckets = yesterday + "_" + remoteResponse.deviceDate.formattedDate;
            repository.setAnalytics(remoteResponse.deviceDate.deviceId, todayBuckets, remoteResponse.response);

            // Same identity check as the summary pipeline: late responses for a pair that is no
            // longer current are cached but not emitted.
            if (remoteResponse.deviceDate == deviceDateSubject.getValue()) {
                analyticsResponseSubject.onNext(remoteResponse);
            }
        }));

        analyticsResponseSubject.map(response -> {
            Timber.tag(TAG).d("mapping today response to analytics day");
            return new AnalyticsDay(response.deviceDate.date, response.response.data);
        }).subscribe(analyticsDaySubject);

        // Turns sparse records into a list where the position of each entry is its minute offset
        // from midnight of the day before, inserting placeholder records built from a time for the
        // gaps.
        analyticsDaySubject.map(day -> {
            DateTime yesterday = day.day.minusDays(1).withTimeAtStartOfDay();

            // Sorting by time is needed because the gap loop only ever appends, so an out-of-order
            // record would land in the wrong slot.
            Collections.sort(day.analytics, (lhs, rhs) -> lhs.time.compareTo(rhs.time));

            List<Analytics> fillerList = new ArrayList<>();

            // i counts every entry added, so it always equals the list size and gives each
            // placeholder its minute.
            int i = 0;

            for (Analytics a : day.analytics) {
                int minutesFromYesterday = Minutes.minutesBetween(yesterday, a.time).getMinutes();

                // While the list is shorter than 2880 the modulo leaves the size unchanged, so
                // each record lands at the index equal to its minute offset. Example: a first
                // record at 17:00 the day before is 1020 minutes out, so 1020 placeholders for
                // minutes 0 to 1019 come first and the record sits at index 1020.
                while (minutesFromYesterday > (fillerList.size() % (MINUTES_IN_DAY * 2))) {
                    try {
                        DateTime time = yesterday.plusMinutes(i);
                        fillerList.add(new Analytics(time));

                        i++;
                    } catch (IllegalInstantException|IllegalFieldValueException illegal) {
                        Timber.tag(TAG).e(illegal.getLocalizedMessage());
                        break;
                    }
                }

                fillerList.add(a);

                i++;
            }

            // Pads the tail with placeholders up to 2880 entries so the day window is covered even
            // when records stop early.
            while ((fillerList.size()) < (MINUTES_IN_DAY * 2)) {
                DateTime time = yesterday.plusMinutes(i);
                fillerList.add(new Analytics(time));

                i++;
            }

            return new AnalyticsDay(day.day, fillerList);

        }).subscribe(filledAnalyticsDaySubject);

        // Emits a new wrapper whenever the date, the summary figures or the unit setting changes,
        // once all three have a value.
        Observable.combineLatest(
                dateSubject,
                allDataSubject,
                isUsingCelsiusSubject,
                (date, data, isUsingCelsius) -> new DataWrapper(data, isUsingCelsius, date))
                .subscribe(dataSubject);

        // live display from daily summary

        final BehaviorSubject<DayNightBarData> dayNightBarSubject = BehaviorSubject.create();

        // Builds the pink event bars from NO_MOVEMENT activities. It lays one entry per minute
        // from 17:00 the day before to 17:00 on the selected day, then groups them five at a time.
        Observable.combineLatest(allActivitySubject, dateSubject, (allActivity, date) -> {

            int minutesInNight = 12 * 60;
            int minutesInDay = 7 * 60;

            // Both come out as 5: 720/144 is exactly 5 and 420/84 is exactly 5, so bars cover
            // 5-minute groups. The night window from 17:00 to 10:00 is in fact 1020 minutes, so it
            // yields 204 groups, while the day window yields 84.
            int nightMinutesGrouped = (int) Math.ceil(minutesInNight / 144.0);
            int dayMinutesGrouped = (int) Math.ceil(minutesInDay / 84.0);

            // Window edges are set on the selected date's own time fields, so they follow the zone
            // of that DateTime.
            DateTime sunset = date.minusDays(1).withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime dawn = date.withHourOfDay(10).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
            DateTime sundown = date.withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);

            List<BarEntry> nightActivity = new ArrayList<>();
            List<BarEntry> dayActivity = new ArrayList<>();
            // Offset of the last minute that got a bar, so several activities in the same minute
            // produce only one bar.
            Integer lastActivity = null;

            // Cursor of the next minute offset from sunset still to be emitted; it only moves
            // forward, which is why the activity list is sorted first.
            int minutesBetween = 0;

            for (DeviceActivity deviceActivity : allActivity) {

                // Only NO_MOVEMENT activities between sunset and sundown count; every other type
                // and time is skipped without moving the cursor.
                if (    (deviceActivity.createdAt.isEqual(sunset) || deviceActivity.createdAt.isAfter(sunset)) &&
                        (deviceActivity.createdAt.isBefore(sundown)) &&
                        (deviceActivity.type.equals("NO_MOVEMENT"))) {

                    int minutesBetweenSet = Minutes.minutesBetween(sunset, deviceActivity.createdAt).getMinutes();

                    // Emits a zero entry for each minute before the activity, sending it to the
                    // night list before 10:00 and to the day list from 10:00.
                    while (minutesBetween < minutesBetweenSet) {
                        DateTime minute = sunset.plusMinutes(minutesBetween);
                        if ((minute.isEqual(sunset) || minute.isAfter(sunset))
                                && minute.isBefore(dawn)) {
                            nightActivity.add(new BarEntry(minutesBetween, 0f));
                        } else if ((minute.isEqual(dawn) || minute.isAfter(dawn))
                                && minute.isBefore(sundown)) {
                            dayActivity.add(new BarEntry(minutesBetween, 0f));
                        }
                        minutesBetween += 1;
                    }

                    // Marks the activity's minute with a full-height bar once. An activity whose
                    // minute the cursor has already passed, but which is not the last marked
                    // minute, still gets a bar and moves the cursor by one.
                    if (lastActivity == null || lastActivity != minutesBetweenSet) {
                        DateTime minute = sunset.plusMinutes(minutesBetweenSet);
                        if ((minute.isEqual(sunset) || minute.isAfter(sunset))
                                && minute.isBefore(dawn)) {
                            nightActivity.add(new BarEntry(minutesBetweenSet, sleepEntryValue));
                        } else if ((minute.isEqual(dawn) || minute.isAfter(dawn))
                                && minute.isBefore(sundown)) {
                            dayActivity.add(new BarEntry(minutesBetweenSet, sleepEntryValue));
                        }
                        lastActivity = minutesBetweenSet;
                        minutesBetween += 1;
                    }
                }
            }

            // Pads zero entries up to sundown, so the night list covers 1020 minutes and the day
            // list 420 on a normal day.
            while (minutesBetween < Minutes.minutesBetween(sunset, sundown).getMinutes()) {
                DateTime minute = sunset.plusMinutes(minutesBetween);
                if ((minute.isEqual(sunset) || minute.isAfter(sunset))
                        && minute.isBefore(dawn)) {
                    nightActivity.add(new BarEntry(minutesBetween,0f));
                } else if ((minute.isEqual(dawn) || minute.isAfter(dawn))
                        && minute.isBefore(sundown)) {
                    dayActivity.add(new BarEntry(minutesBetween,0f));
                }
                minutesBetween += 1;
            }

            // Each 5-entry slice emits zero entries at its first x until it meets a nonzero entry,
            // then one full bar centred on the slice and stops. Example: a slice starting at
            // offset 100 whose third entry is marked gives two zero entries at x 100 and one bar
            // at x 102.5.
            List<BarEntry> nightActivityGrouped = new ArrayList<>();
            if (nightMinutesGrouped > 1) {
                List<List<BarEntry>> nightPartition = new LinkedList<>();
                for (int i=0;i<nightActivity.size();i+=nightMinutesGrouped)
                    nightPartition.add(nightActivity.subList(i,Math.min(i+nightMinutesGrouped, nightActivity.size())));
                for (List<BarEntry> group : nightPartition) {
                    if (!group.isEmpty()) {
                        BarEntry first = group.get(0);
                        for (BarEntry entry : group) {
                            if (entry.getY() > 0f) {
                                nightActivityGrouped.add(new BarEntry(first.getX() + ((float)(nightMinutesGrouped) / 2f), sleepEntryValue));
                                break;
                            } else {
                                nightActivityGrouped.add(new BarEntry(first.getX(), 0f));
                            }
                        }
                    }
                }
            } else {
                for (BarEntry e : nightActivity) {
                    nightActivityGrouped.add(new BarEntry(e.getX() + 2.5f, e.getY()));
                }
            }

            // Same slicing for the day list, whose x values continue the sunset-based offsets, so
            // day bars start around offset 1020.
            List<BarEntry> dayActivityGrouped = new ArrayList<>();
            if (dayMinutesGrouped > 1) {
                List<List<BarEntry>> dayPartition = new LinkedList<>();
                for (int i=0;i<dayActivity.size();i+=dayMinutesGrouped)
                    dayPartition.add(dayActivity.subList(i,Math.min(i+dayMinutesGrouped, dayActivity.size())));
                for (List<BarEntry> group : dayPartition) {
                    if (!group.isEmpty()) {
                        BarEntry first = group.get(0);
                        for (BarEntry entry : group) {
                            if (entry.getY() > 0f) {
                                dayActivityGrouped.add(new BarEntry(first.getX() + ((float)(dayMinutesGrouped) / 2f), sleepEntryValue));
                                break;
                            } else {
                                dayActivityGrouped.add(new BarEntry(first.getX(), 0f));
                            }
                        }
                    }
                }
            } else {
                for (BarEntry e : dayActivity) {
                    dayActivityGrouped.add(new BarEntry(e.getX() + 2.5f, e.getY()));
                }
            }

            // One colour for the whole set, so every bar drawn is pink; zero-height entries stay
            // invisible.
            List<Integer> sleepColors = new ArrayList<>();
            sleepColors.add(colorPink);

            BarDataSet dataSet = new BarDataSet(nightActivityGrouped, "Alert");
            dataSet.setColors(sleepColors);
            dataSet.setDrawValues(false);
            dataSet.setHighlightEnabled(false);

            BarData nightBarData = new BarData();
            // Night bars are 2 units wide and day bars 1, against group slots 5 units apart.
            nightBarData.setBarWidth(2f);
            nightBarData.setHighlightEnabled(false);
            // An empty list leaves the BarData without a data set, so the chart receives an empty
            // object rather than nothing.
            if (!nightActivity.isEmpty()) {
                nightBarData.addDataSet(dataSet);
            }

            BarDataSet dayDataSet = new BarDataSet(dayActivityGrouped, "Alert");
            dayDataSet.setColors(sleepColors);
            dayDataSet.setDrawValues(false);
            dayDataSet.setHighlightEnabled(false);

            BarData dayBarData = new BarData();
            dayBarData.setBarWidth(1f);
            dayBarData.setHighlightEnabled(false);
            if (!dayActivity.isEmpty()) {
                dayBarData.addDataSet(dayDataSet);
            }

            return new DayNightBarData(dayBarData, nightBarData);

        }).subscribe(dayNightBarSubject);

        // Splits the pair into the two public streams so each chart subscribes only to its half.
        dayNightBarSubject.map(v -> v.night).subscribe(nightBarEventDataSubject);
        dayNightBarSubject.map(v -> v.day).subscribe(dayBarEventDataSubject);

        // separated data sets

        final BehaviorSubject<DayNightSegmentedBarData> dayNightSegmentedBarSubject = BehaviorSubject.create();

        // Rebuilds all eight state layers whenever the padded analytics, the date or the away
        // setting changes; a change of the away flag alone recolours the bars without a reload.
        Observable.combineLatest(
                filledAnalyticsDaySubject,
                dateSubject,
                showAwaySubject,
                (day, date, showAwayState) -> {

                    DateTime sunset = date.minusDays(1).withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                    DateTime dawn = date.withHourOfDay(10).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                    DateTime sundown = date.withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);

                    List<Analytics> allAnalytics = day.analytics;
                    List<Analytics> nightAnalytics = new ArrayList<>();
                    List<Analytics> dayAnalytics = new ArrayList<>();

                    for (Analytics analytics : allAnalytics) {

                        // Seconds are dropped before the window test, so a record a few seconds
                        // before 10:00 still counts as night.
                        DateTime time = analytics.time.withSecondOfMinute(0);

                        // Records outside both windows, including the first 1020 padded minutes
                        // before 17:00 the day before, are dropped.
                        if ((time.isEqual(sunset) || time.isAfter(sunset))
                                && time.isBefore(dawn)) {
                            nightAnalytics.add(analytics);
                        } else if ((time.isEqual(dawn) || time.isAfter(dawn))
                                && time.isBefore(sundown)) {
                            dayAnalytics.add(analytics);
                        }
                    }

                    Collections.sort(nightAnalytics, (lhs, rhs) -> lhs.time.compareTo(rhs.time));

                    Collections.sort(dayAnalytics, (lhs, rhs) -> lhs.time.compareTo(rhs.time));

                    int minutesInNight = 12 * 60;
                    int minutesInDay = 7 * 60;

                    int nightMinutesGrouped = (int) Math.ceil(minutesInNight / 144.0);
                    int dayMinutesGrouped = (int) Math.ceil(minutesInDay / 84.0);

                    // Groups are five consecutive records, not clock-aligned slots; they line up
                    // with 5-minute boundaries because the padded list has one record per minute.
                    List<List<Analytics>> nightPartition = new LinkedList<>();
                    for (int i=0;i<nightAnalytics.size();i+=nightMinutesGrouped)
                        nightPartition.add(nightAnalytics.subList(i,Math.min(i+nightMinutesGrouped, nightAnalytics.size())));

                    List<BarEntry> nightAwayEntryData = new ArrayList<>();
                    List<Integer> nightAwayColorData = new ArrayList<>();
                    List<BarEntry> nightSleepEntryData = new ArrayList<>();
                    List<Integer> nightSleepColorData = new ArrayList<>();
                    List<BarEntry> nightMovementEntryData = new ArrayList<>();
                    List<Integer> nightMovementColorData = new ArrayList<>();
                    List<BarEntry> nightTimeEntryData = new ArrayList<>();
                    List<Integer> nightTimeColorData = new ArrayList<>();

                    for (List<Analytics> group : nightPartition) {
                        if (!group.isEmpty()) {
                            Analytics first = group.get(0);

                            // Collects every state in the group and counts breathing and movement
                            // to choose the dominant state below.
                            List<String> states = new ArrayList<>();

                            int breatheCount = 0;
                            int moveCount = 0;

                            for (Analytics a : group) {
                                states.add(a.state);

                                if (a.state.equals("breathing")) {
                                    breatheCount++;
                                } else if (a.state.equals("movement")) {
                                    moveCount++;
                                }
                            }

                            // Offset in minutes from sunset to the group's first record, which
                            // becomes the bar's x.
                            int minutesFromDawn = Minutes.minutesBetween(sunset, first.time).getMinutes();

                            // Adding half the group size centres a 5-wide bar over its minutes.
                            // Example: a group starting at 17:05 has offset 5 and x 7.5.
                            nightAwayEntryData.add(new BarEntry(minutesFromDawn + ((float)(nightMinutesGrouped) / 2f), sleepEntryValue));
                            nightSleepEntryData.add(new BarEntry(minutesFromDawn + ((float)(nightMinutesGrouped) / 2f), sleepEntryValue));
                            nightMovementEntryData.add(new BarEntry(minutesFromDawn + ((float)(nightMinutesGrouped) / 2f), sleepEntryValue));
                            BarEntry timeEntry = new BarEntry(minutesFromDawn + ((float)(nightMinutesGrouped) / 2f), sleepEntryValue * 4f);
                            // The group's start time in epoch millis rides along as entry data, so
                            // a highlighted bar can be mapped back to a clock time.
                            timeEntry.setData(first.time.getMillis());
                            nightTimeEntryData.add(timeEntry);
                            nightTimeColorData.add(android.R.color.transparent);

                            // Each group adds exactly one colour to each of the three visible
                            // layers, keeping every colour list the same length as its entries.
                            // Any movement or breathing wins over no_movement, which wins over
                            // away; anything else is gray on the away layer.
                            if (states.contains("movement") || states.contains("breathing")) {
                                // Movement must strictly outnumber breathing to show green.
                                // Example: three movement and two breathing give green; two of
                                // each give blue.
                                if (moveCount > breatheCount) {
                                    nightMovementColorData.add(colorGreen);
                                    nightSleepColorData.add(colorWhite);
                                    nightAwayColorData.add(colorWhite);
                                } else {
                                    nightSleepColorData.add(colorBlue);
                                    nightMovementColorData.add(colorWhite);
                                    nightAwayColorData.add(colorWhite);
                                }
                            } else if (states.contains("no_movement")) {
                                nightSleepColorData.add(colorWhite);
                                nightMovementColorData.add(colorWhite);
                                nightAwayColorData.add(colorPink);
                            } else if (states.contains("away")) {
                                // Away-only groups show gold when the device flag is on, otherwise
                                // all three layers stay white so the group looks empty.
                                if (showAwayState) {
                                    nightAwayColorData.add(colorGold);
                                    nightSleepColorData.add(colorWhite);
                                    nightMovementColorData.add(colorWhite);
                                } else {
                                    nightSleepColorData.add(colorWhite);
                                    nightMovementColorData.add(colorWhite);
                                    nightAwayColorData.add(colorWhite);
                                }
                            } else {
                                nightSleepColorData.add(colorWhite);
                                nightMovementColorData.add(colorWhite);
                                nightAwayColorData.add(colorGray);
                            }
                        }
                    }

                    // Every visible layer is built the same way, with no value labels, no
                    // highlight, and the data set added only when it has entries.
                    BarDataSet awayDataSet = new BarDataSet(nightAwayEntryData, "State");
                    awayDataSet.setColors(nightAwayColorData);
                    awayDataSet.setDrawValues(false);
                    awayDataSet.setHighlightEnabled(false);

                    BarData awayBarData = new BarData();
                    // Bar width equals the group size, 5, so adjacent bars touch with no gap.
                    awayBarData.setBarWidth((float) nightMinutesGrouped);
                    awayBarData.setHighlightEnabled(false);
                    if (!nightAwayEntryData.isEmpty()) {
                        awayBarData.addDataSet(awayDataSet);
                    }

                    BarDataSet sleepDataSet = new BarDataSet(nightSleepEntryData, "State");
                    sleepDataSet.setColors(nightSleepColorData);
                    sleepDataSet.setDrawValues(false);
                    sleepDataSet.setHighlightEnabled(false);

                    BarData sleepBarData = new BarData();
                    sleepBarData.setBarWidth((float) nightMinutesGrouped);
                    sleepBarData.setHighlightEnabled(false);
                    if (!nightSleepEntryData.isEmpty()) {
                        sleepBarData.addDataSet(sleepDataSet);
                    }

                    BarDataSet movementDataSet = new BarDataSet(nightMovementEntryData, "State");
                    movementDataSet.setColors(nightMovementColorData);
                    movementDataSet.setDrawValues(false);
                    movementDataSet.setHighlightEnabled(false);

                    BarData movementBarData = new BarData();
                    movementBarData.setBarWidth((float) nightMinutesGrouped);
                    movementBarData.setHighlightEnabled(false);
                    if (!nightMovementEntryData.isEmpty()) {
                        movementBarData.addDataSet(movementDataSet);
                    }

                    BarDataSet timeDataSet = new BarDataSet(nightTimeEntryData, "State");
                    timeDataSet.setColors(nightTimeColorData);
                    timeDataSet.setDrawValues(false);
                    // The time layer is the only highlightable set, so touches on the stacked
                    // charts resolve to it and its stored time.
                    timeDataSet.setHighlightEnabled(true);

                    BarData timeBarData = new BarData();
                    timeBarData.setBarWidth((float) nightMinutesGrouped);
                    timeBarData.setHighlightEnabled(true);
                    if (!nightTimeEntryData.isEmpty()) {
                        timeBarData.addDataSet(timeDataSet);
                    }

                    // Day records are grouped the same way, but offsets are measured from 10:00
                    // instead of from 17:00 the day before.
                    List<List<Analytics>> dayPartition = new LinkedList<>();
                    for (int i=0;i<dayAnalytics.size();i+=dayMinutesGrouped)
                        dayPartition.add(dayAnalytics.subList(i,Math.min(i+dayMinutesGrouped, dayAnalytics.size())));

                    List<BarEntry> dayAwayEntryData = new ArrayList<>();
                    List<Integer> dayAwayColorData = new ArrayList<>();
                    List<BarEntry> daySleepEntryData = new ArrayList<>();
                    List<Integer> daySleepColorData = new ArrayList<>();
                    List<BarEntry> dayMovementEntryData = new ArrayList<>();
                    List<Integer> dayMovementColorData = new ArrayList<>();
                    List<BarEntry> dayTimeEntryData = new ArrayList<>();
                    List<Integer> dayTimeColorData = new ArrayList<>();

                    for (List<Analytics> group : dayPartition) {
                        if (!group.isEmpty()) {
                            Analytics first = group.get(0);

                            List<String> states = new ArrayList<>();

                            int breatheCount = 0;
                            int moveCount = 0;

                            for (Analytics a : group) {
                                states.add(a.state);

                                if (a.state.equals("breathing")) {
                                    breatheCount++;
                                } else if (a.state.equals("movement")) {
                                    moveCount++;
                                }
                            }

                            // Offset from 10:00 on the selected day, so the first day bar sits at
                            // x 2.5.
                            int minutesFromDawn = Minutes.minutesBetween(dawn, first.time).getMinutes();

                            dayAwayEntryData.add(new BarEntry(minutesFromDawn + ((float)(dayMinutesGrouped) / 2f), sleepEntryValue));
                            daySleepEntryData.add(new BarEntry(minutesFromDawn + ((float)(dayMinutesGrouped) / 2f), sleepEntryValue));
                            dayMovementEntryData.add(new BarEntry(minutesFromDawn + ((float)(dayMinutesGrouped) / 2f), sleepEntryValue));
                            BarEntry timeEntry = new BarEntry(minutesFromDawn + ((float)(dayMinutesGrouped) / 2f), sleepEntryValue * 4f);
                            timeEntry.setData(first.time.getMillis());
                            dayTimeEntryData.add(timeEntry);
                            dayTimeColorData.add(android.R.color.transparent);

                            // Same colour priority as the night groups, applied per day group.
                            if (states.contains("movement") || states.contains("breathing")) {
                                if (moveCount > breatheCount) {
                                    dayMovementColorData.add(colorGreen);
                                    daySleepColorData.add(colorWhite);
                                    dayAwayColorData.add(colorWhite);
                                } else {
                                    daySleepColorData.add(colorBlue);
                                    dayMovementColorData.add(colorWhite);
                                    dayAwayColorData.add(colorWhite);
                                }
                            } else if (states.contains("no_movement")) {
                                daySleepColorData.add(colorWhite);
                                dayMovementColorData.add(colorWhite);
                                dayAwayColorData.add(colorPink);
                            } else if (states.contains("away")) {
                                if (showAwayState) {
                                    dayAwayColorData.add(colorGold);
                                    dayMovementColorData.add(colorWhite);
                                    daySleepColorData.add(colorWhite);
                                } else {
                                    dayMovementColorData.add(colorWhite);
                                    daySleepColorData.add(colorWhite);
                                    dayAwayColorData.add(colorWhite);
                                }
                            } else {
                                dayMovementColorData.add(colorWhite);
                                daySleepColorData.add(colorWhite);
                                dayAwayColorData.add(colorGray);
                            }
                        }
                    }

                    BarDataSet dayAwayDataSet = new BarDataSet(dayAwayEntryData, "State");
                    dayAwayDataSet.setColors(dayAwayColorData);
                    dayAwayDataSet.setDrawValues(false);
                    dayAwayDataSet.setHighlightEnabled(false);

                    BarData dayAwayBarData = new BarData();
                    dayAwayBarData.setBarWidth((float) dayMinutesGrouped);
                    dayAwayBarData.setHighlightEnabled(false);
                    if (!dayAwayEntryData.isEmpty()) {
                        dayAwayBarData.addDataSet(dayAwayDataSet);
                    }

                    BarDataSet daySleepDataSet = new BarDataSet(daySleepEntryData, "State");
                    daySleepDataSet.setColors(daySleepColorData);
                    daySleepDataSet.setDrawValues(false);
                    daySleepDataSet.setHighlightEnabled(false);

                    BarData daySleepBarData = new BarData();
                    daySleepBarData.setBarWidth((float) dayMinutesGrouped);
                    daySleepBarData.setHighlightEnabled(false);
                    if (!daySleepEntryData.isEmpty()) {
                        daySleepBarData.addDataSet(daySleepDataSet);
                    }

                    BarDataSet dayMovementDataSet = new BarDataSet(dayMovementEntryData, "State");
                    dayMovementDataSet.setColors(dayMovementColorData);
                    dayMovementDataSet.setDrawValues(false);
                    dayMovementDataSet.setHighlightEnabled(false);

                    BarData dayMovementBarData = new BarData();
                    dayMovementBarData.setBarWidth((float) dayMinutesGrouped);
                    dayMovementBarData.setHighlightEnabled(false);
                    if (!dayMovementEntryData.isEmpty()) {
                        dayMovementBarData.addDataSet(dayMovementDataSet);
                    }

                    BarDataSet dayTimeDataSet = new BarDataSet(dayTimeEntryData, "State");
                    dayTimeDataSet.setColors(dayTimeColorData);
                    dayTimeDataSet.setDrawValues(false);
                    dayTimeDataSet.setHighlightEnabled(true);

                    BarData dayTimeBarData = new BarData();
                    dayTimeBarData.setBarWidth((float) dayMinutesGrouped);
                    dayTimeBarData.setHighlightEnabled(true);
                    if (!dayTimeEntryData.isEmpty()) {
                        dayTimeBarData.addDataSet(dayTimeDataSet);
                    }

                    // Argument order is the four day layers then the four night layers, matching
                    // the fields read when the result is split below.
                    return new DayNightSegmentedBarData(
                            dayAwayBarData,
                            daySleepBarData,
                            dayMovementBarData,
                            dayTimeBarData,
                            awayBarData,
                            sleepBarData,
                            movementBarData,
                            timeBarData);
                }).subscribe(dayNightSegmentedBarSubject);

        // Fans the segmented result out into the eight public streams; each emits a new BarData on
        // every rebuild.
        dayNightSegmentedBarSubject.map(v -> v.nightAway).subscribe(nightAwayBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.nightSleep).subscribe(nightSleepBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.nightMovement).subscribe(nightMovementBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.nightTime).subscribe(nightTimeBarDataSubject);

        dayNightSegmentedBarSubject.map(v -> v.dayAway).subscribe(dayAwayBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.daySleep).subscribe(daySleepBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.dayMovement).subscribe(dayMovementBarDataSubject);
        dayNightSegmentedBarSubject.map(v -> v.dayTime).subscribe(dayTimeBarDataSubject);

        // calendar

        clickCalendarSubject.withLatestFrom(dateSubject, (v, d) -> d)
                .subscribe(showCalendarSubject);

        // Feeds dateSubject, the input behind every date-based pipeline above, from the
        // repository's selected analytics time.
        repository.analyticsTime().subscribe(dateSubject);

        // Temperature unit flag for the data wrapper; the wrapper does not emit until this has a
        // value.
        repository.isUsingCelsius().subscribe(isUsingCelsiusSubject);

        // set bottom sheet

        addDisposable(toggleBottomSheetSubject.withLatestFrom(repository.analyticsBottomSheet(), (switchTo, current) -> {
           // If no sheet is open, the requested one opens; otherwise the result is NONE. Example:
           // daily open and day tapped closes the sheet instead of switching to day.
           if (current.equals(BOTTOM_SHEET_ANALYTICS_NONE)) {
               return switchTo;
           } else {
               return BOTTOM_SHEET_ANALYTICS_NONE;
           }
        }).subscribe(repository::toggleAnalyticsBottomSheet));

        // share

        repository.shareAnalytics().subscribe(shareAnalyticsSubject);

        // Save requests are relayed from the repository unchanged, like share.
        repository.saveAnalytics().subscribe(saveAnalyticsSubject);

        // The away flag is read from each emitted device, so switching devices recolours away
        // groups to match that device's setting.
        repository.currentDevice()
                .map(Device::realmGet$analyticsShowAway)
                .subscribe(showAwaySubject);

        // feedback dialog

        addDisposable(Observable.combineLatest(
                onResumeSubject,
                repository.currentUser(),
                repository.currentDevice(),
                ResumeUserDevice::new)
                .filter(resumeUD -> resumeUD.isActive && resumeUD.user.createdAt() != null && resumeUD.device.realmGet$showRatings())
                .map(resumeUD -> resumeUD.user)
                .filter(user -> {
                    // Counts whole calendar days between local creation date and today. Example:
                    // an account created 59 calendar days ago is rejected, one created 60 or more
                    // days ago passes.
                    DateTime createdAt = new DateTime(user.createdAt());
                    DateTime now = new DateTime();
                    int daysSinceCreation = Days.daysBetween(createdAt.toLocalDate(), now.toLocalDate()).getDays();
                    timber.log.Timber.d("days since user created = %s", daysSinceCreation);
                    // True when no time has been stored yet, meaning the prompt has not been
                    // shown.
                    boolean shownFeedbackDialog = repository.preferences().shownFeedbackDialogAt() == null;
                    return daysSinceCreation >= 60 && shownFeedbackDialog;
                })
                .subscribe(user -> {
            timber.log.Timber.d("over 60 days, show feedback dialog");
            // The time is stored before emitting, so later resumes fail the filter and the prompt
            // appears at most once while that preference stays set.
            repository.preferences().shownFeedbackDialogAt(new DateTime());
            showFeedbackDialogSubject.onNext(true);
        }));
    }

    /**
     * Plain holder for one combineLatest emission; isActive is the resume value, which onResume
     * always sends as true.
     */
    private static class ResumeUserDevice {
        public final boolean isActive;
        public final User user;
        public final Device device;
        ResumeUserDevice(boolean active, User u, Device d) {
            isActive = active;
            user = u;
            device = d;
        }
    }

}
