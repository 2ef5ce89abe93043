/*
 * Turns a selected device and day into chart-ready TrendData for either the night or the day half
 * of that day. Each date pushed through deviceDate is filtered by device and calendar day. It then
 * drives two parallel lookups, one for the daily summary and one for per-minute analytics, and
 * each lookup reads the repository cache for past days or otherwise calls the API and caches the
 * answer. The summary feeds an alert bar chart of no-movement events. The per-minute analytics
 * feed a state bar chart coloured by the dominant state of each five-minute group. Both charts,
 * the summary figures and a visibility flag are combined into one TrendData published on
 * trendData, and onDestroy disposes the registered subscriptions.
 */
package com.taldalio.mikucare.viewmodels.data;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.Repository;
import com.taldalio.mikucare.models.Analytics;
import com.taldalio.mikucare.models.AnalyticsSummaryData;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.services.MikuApiClient;
import com.taldalio.mikucare.services.responses.AnalyticsResponse;
import com.taldalio.mikucare.services.responses.AnalyticsSummaryResponse;
import com.taldalio.mikucare.ui.adapters.data.TrendData;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.IllegalInstantException;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * All wiring happens in the constructor, so an instance starts reacting as soon as it is built;
 * callers push dates in through deviceDate and observe trendData.
 */
public class TrendDay {

    private static final String TAG = "TrendDay";
    /**
     * Minutes in a 24-hour day; the analytics padding uses twice this, 2880 slots covering the
     * previous day and the selected day from midnight.
     */
    private static final int MINUTES_IN_DAY = 1440;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Latest raw selection. Besides feeding the pipelines, its current value is read whenever a
     * remote answer arrives, to decide whether that answer still matches what is selected.
     */
    private final BehaviorSubject<DeviceDate> deviceDateSubject = BehaviorSubject.create();
    /**
     * Output subject; because it is a BehaviorSubject, a subscriber that arrives late still
     * receives the most recent TrendData at once.
     */
    private final BehaviorSubject<TrendData> trendDataSubject = BehaviorSubject.create();

    public void deviceDate(DeviceDate deviceDate) {
        // Every call is forwarded, but the pipelines only react when the device id or the
        // formatted day differs from the previous one, so re-selecting the same day at another
        // time of day does nothing.
        deviceDateSubject.onNext(deviceDate);
    }

    /**
     * Returns the subject itself, so observers get the last built TrendData immediately and then
     * every later one.
     */
    public Observable<TrendData> trendData() {
        return trendDataSubject;
    }

    /**
     * Builds the whole reactive graph. The night flag selects which half of each DayNightBarData
     * is published and which breakpoint hour the visibility check uses, and the activity is only
     * used to resolve colours.
     */
    public TrendDay(final MikuApplication application,
                    final Activity activity,
                    final boolean night) {

        final Repository repository = application.repository();
        final MikuApiClient apiClient = application.client();
        // The phone's default zone id, sent with each analytics request; the DateTime values built
        // in this class also use the default zone.
        final String timezone = DateTimeZone.getDefault().getID();
        final int blueColor = ContextCompat.getColor(activity, R.color.blue4);
        final int goldColor = ContextCompat.getColor(activity, R.color.gold3);
        final int greenColor = ContextCompat.getColor(activity, R.color.green2);
        final int pinkColor = ContextCompat.getColor(activity, R.color.pink2);
        final int grayColor = ContextCompat.getColor(activity, R.color.gray1);
        // Resolves to the same resource as pinkColor, so alert bars and no-movement state bars
        // share one colour.
        final int alertColor = ContextCompat.getColor(activity, R.color.pink2);
        // Shared filtered stream that several pipelines below subscribe to separately, each
        // subscription running its own distinct-by-device-and-day filter on the same subject.
        final Observable<DeviceDate> deviceDates = deviceDateSubject
                .distinctUntilChanged(TrendDay::sameDeviceAndDay);
        // Day format used both in cache keys and as the start and end parameters of the summary
        // request.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        // today's summary data
        final BehaviorSubject<DeviceDateAnalyticsSummaryResponse> currentDaySummaryDataSubject = BehaviorSubject.create();
        // Dates that need a network fetch; keeping them apart from the cached path means a cache
        // hit never triggers a request.
        final BehaviorSubject<DeviceDate> currentDaySummaryDataRequestSubject = BehaviorSubject.create();
        final BehaviorSubject<SummaryDay> currentDaySummaryDaySubject = BehaviorSubject.create();
        addDisposable(
                deviceDates.subscribe(deviceDate -> {
                    Timber.tag(TAG).d("getting local today summary deviceId=%s date=%s",
                            deviceDate.deviceId,
                            deviceDate.formattedDate);
                    // Today is detected by comparing formatted strings in the default zone.
                    // Today's data is always fetched remotely, while past days come from the cache
                    // when an entry exists.
                    final String todayFormatted = (new DateTime()).toString(formatter);
                    final boolean isToday = deviceDate.formattedDate.equals(todayFormatted);
                    // The key spans the previous day and the selected day; for day D it is
                    // "<D-1>_<D>" in yyyy-MM-dd form, and it must match the key written after a
                    // fetch.
                    final String key = deviceDate.date.minusDays(1).toString(formatter) + "_" +
                            deviceDate.formattedDate;
                    final AnalyticsSummaryResponse response =
                            repository.getAnalyticsSummary(deviceDate.deviceId, key);
                    // A null response means nothing is cached yet, which falls through to a fetch.
                    if (!isToday && response != null) {
                        Timber.tag(TAG).d("we have local today summary for deviceId=%s data=%s",
                                deviceDate.deviceId,
                                deviceDate.formattedDate);
                        currentDaySummaryDataSubject.onNext(
                                new DeviceDateAnalyticsSummaryResponse(deviceDate, response));
                    } else {
                        currentDaySummaryDataRequestSubject.onNext(deviceDate);
                    }
                }));

        // flatMapMaybe keeps every request, so answers for earlier dates can still arrive and be
        // stored after a newer date is chosen; only the answer for the current selection is passed on.
        addDisposable(
                currentDaySummaryDataRequestSubject
                        .flatMapMaybe(deviceDate -> {
                            Timber.tag(TAG).d("fetching remote today summary deviceId=%s date=%s",
                                    deviceDate.deviceId,
                                    deviceDate.formattedDate);
                            // Requests the two-day range from the previous day to the selected
                            // day, the same two halves the cache key is built from.
                            final String start = deviceDate.date.minusDays(1).toString(formatter);
                            final String end = deviceDate.formattedDate;
                            // A failed call is logged and turned into an empty Maybe, so the outer
                            // stream is not terminated and later dates still fetch. The failed
                            // date emits nothing, and combineLatest consumers keep the last values
                            // they received.
                            return apiClient
                                    .deviceAnalyticsSummary(deviceDate.deviceId, start, end)
                                    .map(response -> new DeviceDateAnalyticsSummaryResponse(deviceDate, response))
                                    .toMaybe()
                                    .doOnError(error -> Timber.tag(TAG).e(error, "fetching remote today summary failed"))
                                    .onErrorComplete();
                        })
                        .subscribe(response -> {
                            Timber.tag(TAG).d("fetched remote today summary");
                            final String key = response.deviceDate.date.minusDays(1).toString(formatter) +
                                    "_" +
                                    response.deviceDate.formattedDate;
                            // Stored under the same key the local lookup builds, including for
                            // today, so a later visit to this day can be served from the cache
                            // once the day is past.
                            repository.setAnalyticsSummary(response.deviceDate.deviceId,
                                    key,
                                    response.response);
                            final DeviceDate latest = deviceDateSubject.getValue();
                            // Compared by device and day only, the same test the deviceDates
                            // filter uses.
                            if (latest != null && sameDeviceAndDay(latest, response.deviceDate)) {
                                currentDaySummaryDataSubject.onNext(response);
                            }
                        }));

        // Cached and fetched summaries both pass through this subject, so downstream sees one
        // stream whatever the source.
        currentDaySummaryDataSubject
                .map(response -> {
                    Timber.tag(TAG).d("mapping today response to summary day");
                    // The summary day carries the selected date, which later picks the matching
                    // entry out of the returned summary list.
                    return new SummaryDay(response.deviceDate.date,
                            response.response.data,
                            response.response.activity);
                })
                .subscribe(currentDaySummaryDaySubject);

        // today's trend data
        final BehaviorSubject<DeviceDateAnalyticsResponse> currentDayAnalyticsDataSubject = BehaviorSubject.create();
        final BehaviorSubject<DeviceDate> currentDayAnalyticsDataRequestSubject = BehaviorSubject.create();
        final BehaviorSubject<AnalyticsDay> currentDayAnalyticsDaySubject = BehaviorSubject.create();

        addDisposable(
                deviceDates.subscribe(deviceDate -> {
                    Timber.tag(TAG).d("getting local today analytics deviceId=%s date=%s",
                            deviceDate.deviceId,
                            deviceDate.formattedDate);
                    final String todayFormatted = (new DateTime()).toString(formatter);
                    // Same today test as the summary path, so today's analytics are always
                    // requested again.
                    final boolean isToday = deviceDate.formattedDate.equals(todayFormatted);
                    final String key = deviceDate.date.minusDays(1).toString(formatter) + "_" +
                            deviceDate.formattedDate;
                    final AnalyticsResponse response =
                            repository.getAnalytics(deviceDate.deviceId, key);
                    if (!isToday && response != null) {
                        Timber.tag(TAG).d("we have local today analytics for deviceId=%s data=%s",
                                deviceDate.deviceId,
                                deviceDate.formattedDate);
                        currentDayAnalyticsDataSubject.onNext(
                                new DeviceDateAnalyticsResponse(deviceDate, response));
                    } else {
                        currentDayAnalyticsDataRequestSubject.onNext(deviceDate);
                    }
                }));

        // Same shape as the summary fetch: every answer is cached, and only one whose device and
        // day still match the latest selection is forwarded.
        addDisposable(
                currentDayAnalyticsDataRequestSubject
                        .flatMapMaybe(deviceDate -> {
                            Timber.tag(TAG).d("fetching remote today analytics deviceId=%s date=%s",
                                    deviceDate.deviceId,
                                    deviceDate.formattedDate);
                            // The analytics window runs from 17:00 of the previous day to 17:00 of
                            // the selected day in the default zone, sent as Unix seconds; on a day
                            // without a clock change the two values are 86400 apart.
                            final DateTime endDate = deviceDate.date.withTime(17, 0, 0, 0);
                            final DateTime startDate = deviceDate.date.minusDays(1).withTime(17, 0, 0, 0);
                            final long end = endDate.getMillis() / 1000;
                            final long start = startDate.getMillis() / 1000;
                            return apiClient
                                    .deviceAnalytics(deviceDate.deviceId, timezone, start, end)
                                    .map(response -> new DeviceDateAnalyticsResponse(deviceDate, response))
                                    .toMaybe()
                                    .doOnError(error -> Timber.tag(TAG).e(error, "fetching remote today analytics failed"))
                                    .onErrorComplete();
                        })
                        .subscribe(response -> {
                            // The key has the same format as the local analytics lookup above, so
                            // a stored answer is found on the next visit to this past day.
                            final String key = response.deviceDate.date.minusDays(1).toString(formatter) + "_" +
                                    response.deviceDate.formattedDate;
                            repository.setAnalytics(response.deviceDate.deviceId, key, response.response);
                            final DeviceDate latest = deviceDateSubject.getValue();
                            if (latest != null && sameDeviceAndDay(latest, response.deviceDate)) {
                                currentDayAnalyticsDataSubject.onNext(response);
                            }
                        }));

        currentDayAnalyticsDataSubject
                .map(response -> {
                    Timber.tag(TAG).d("mapping today response to analytics day");
                    // Only the reading list is kept; the selected date travels along so later
                    // steps know which day the readings belong to.
                    return new AnalyticsDay(response.deviceDate.date, response.response.data);
                })
                .subscribe(currentDayAnalyticsDaySubject);

        // sort the analytics and fill the gaps
        final Observable<AnalyticsDay> sortedCurrentDayAnalyticsDaySubject =
                currentDayAnalyticsDaySubject
                        .map(analyticsDay -> {
                            // fill the analytics with placeholders, so that
                            // the UI will display bars for the whole range
                            final DateTime from = analyticsDay.day.minusDays(1).withTimeAtStartOfDay();
                            // Sorts in place, so the AnalyticsDay held by the upstream subject is
                            // reordered too; the padding below needs ascending time.
                            Collections.sort(analyticsDay.analytics, (a, b) -> a.time.compareTo(b.time));
                            // Counts every element appended, placeholders and real readings alike,
                            // so from.plusMinutes(placeholdersCount) is the time of the next free
                            // slot.
                            int placeholdersCount = 0;
                            final List<Analytics> analytics = new ArrayList<>();
                            for (Analytics analytic : analyticsDay.analytics) {
                                // Offset in minutes from midnight of the previous day. For
                                // example, with an empty list a reading at 00:03 gives 3, so
                                // placeholders for minutes 0, 1 and 2 are added first and the
                                // reading lands at index 3; a second reading in that same minute
                                // is appended without padding.
                                final int minutes = Minutes.minutesBetween(from, analytic.time).getMinutes();
                                while (minutes > analytics.size() % (MINUTES_IN_DAY * 2)) {
                                    try {
                                        final DateTime t = from.plusMinutes(placeholdersCount);
                                        final Analytics placeholder = new Analytics(t);
                                        analytics.add(placeholder);
                                        placeholdersCount++;
                                    } catch (IllegalInstantException | IllegalFieldValueException ex) {
                                        Timber.tag(TAG).e(ex.getLocalizedMessage());
                                        break;
                                    }
                                }
                                analytics.add(analytic);
                                placeholdersCount++;
                            }

                            // fill the rest with placeholders no mater what
                            while (analytics.size() < MINUTES_IN_DAY * 2) {
                                final DateTime time = from.plusMinutes(placeholdersCount);
                                analytics.add(new Analytics(time));
                                placeholdersCount++;
                            }
                            return new AnalyticsDay(analyticsDay.day, analytics);
                        });

        // events bar data
        final Observable<BarData> eventsBarData = Observable.combineLatest(
                currentDaySummaryDaySubject,
                deviceDates,
                (summaryDay, deviceDate) -> {
                    Timber.tag(TAG).d("sorted all summaries for date: %s", deviceDate.formattedDate);

                    // Five one-minute slots are merged into each event bar, and both group sizes
                    // below come from this value.
                    final int eventBarsLength = 5;
                    final int eventsGroupEntries = eventBarsLength;
                    final int stateGroupEntries = eventBarsLength;
                    final DateTime date = deviceDate.date;
                    final List<DeviceActivity> deviceActivities = summaryDay.activities;
                    // Sorts the summary's activity list in place by creation time, which lets the
                    // minute walk below move forward only.
                    Collections.sort(deviceActivities, (a, b) -> a.createdAt.compareTo(b.createdAt));
                    // the night hours are from 17:00 of the previous day until 10:00
                    final DateTime fromNight = date.minusDays(1)
                            .withHourOfDay(17)
                            .withMinuteOfHour(0)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);
                    final DateTime toNight = date
                            .withHourOfDay(10)
                            .withMinuteOfHour(0)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);

                    // the day hours are from the end of the night until 17:00
                    final DateTime toDay = date.withHourOfDay(17)
                            .withMinuteOfHour(0)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);


                    final List<BarEntry> nightCurrentDayEntries = new ArrayList<>();
                    final List<BarEntry> dayCurrentDayEntries = new ArrayList<>();
                    // index is the next minute, counted from fromNight, that has no entry yet.
                    // Each minute up to the end gets exactly one entry of height 0 or 4, because a
                    // duplicate event reuses the minute just written.
                    int index = 0;
                    // Starts at Integer.MIN_VALUE so the first event is never taken as a
                    // duplicate, since accepted events always have a non-negative minute offset.
                    int previousActivityMinute = Integer.MIN_VALUE;
                    for (DeviceActivity deviceActivity : deviceActivities) {
                        // only handle no movement
                        if ((deviceActivity.createdAt.isEqual(fromNight) || deviceActivity.createdAt.isAfter(fromNight)) &&
                                deviceActivity.createdAt.isBefore(toDay) &&
                                deviceActivity.type.equals("NO_MOVEMENT")) {

                            // Minutes since 17:00 of the previous day; on a day without a clock
                            // change, night minutes run from 0 to 1019 and day minutes from 1020
                            // to 1439.
                            int minutes = Minutes.minutesBetween(fromNight, deviceActivity.createdAt).getMinutes();
                            // Adds zero-height entries for the minutes before this event, so the
                            // chart has a slot for every minute.
                            while (index < minutes) {
                                DateTime time = fromNight.plusMinutes(index);
                                if ((time.isEqual(fromNight) || time.isAfter(fromNight)) &&
                                        time.isBefore(toNight)) {
                                    nightCurrentDayEntries.add(new BarEntry(index, 0));
                                } else if ((time.isEqual(toNight) || time.isAfter(toNight)) &&
                                        time.isBefore(toDay)) {
                                    dayCurrentDayEntries.add(new BarEntry(index, 0));
                                }
                                index++;
                            }

                            // in case of subsequent no movement events, we can skip duplicate data points
                            if (previousActivityMinute == minutes) {
                                continue;
                            }

                            // check if time is in night or day range
                            DateTime time = fromNight.plusMinutes(minutes);
                            if ((time.isEqual(fromNight) || time.isAfter(fromNight)) &&
                                    time.isBefore(toNight)) {
                                // An event minute gets height 4. Its x stays the offset from
                                // fromNight in both lists, so day entries start near 1020 rather
                                // than at 0.
                                nightCurrentDayEntries.add(new BarEntry(minutes, 4));
                            } else if ((time.isEqual(toNight) || time.isAfter(toNight)) &&
                                    time.isBefore(toDay)) {
                                dayCurrentDayEntries.add(new BarEntry(minutes, 4));
                            }

                            previousActivityMinute = minutes;
                            index++;
                        }
                    }
                    // Fills the minutes up to 17:00 of the selected day, which is 1440 minutes
                    // after fromNight on a day without a clock change.
                    while (index <
                            Minutes.minutesBetween(fromNight, toDay).getMinutes()) {
                        // fill the remaining minutes with empty entries
                        DateTime time = fromNight.plusMinutes(index);
                        if ((time.isEqual(fromNight) || time.isAfter(fromNight)) &&
                                time.isBefore(toNight)) {
                            nightCurrentDayEntries.add(new BarEntry(index, 0));
                        } else if ((time.isEqual(toNight) || time.isAfter(toNight)) &&
                                time.isBefore(toDay)) {
                            dayCurrentDayEntries.add(new BarEntry(index, 0));
                        }

                        index++;
                    }

                    // group event night entries
                    final List<BarEntry> eventNightEntries = new ArrayList<>();
                    if (eventsGroupEntries > 1) {
                        // Cuts the minute entries into consecutive chunks of five, the last
                        // possibly shorter; subList returns views backed by the source list.
                        final List<List<BarEntry>> groups = new LinkedList<>();
                        for(int i = 0; i < nightCurrentDayEntries.size(); i += eventsGroupEntries) {
                            groups.add(nightCurrentDayEntries.subList(i,
                                    Math.min(i + eventsGroupEntries, nightCurrentDayEntries.size())));
                        }
                        for (List<BarEntry> entries : groups) {
                            // a group with any event is shown as an event
                            if (entries.isEmpty()) {
                                continue;
                            }
                            // get the first entry to access x value
                            final BarEntry entry = entries.get(0);
                            // Within a chunk, each zero entry before the first event adds a zero
                            // bar at the chunk's first x, and the first event adds a height-4 bar
                            // 2.5 minutes in, then stops. A chunk at x 10 to 14 with an event at
                            // 12 yields (10,0), (10,0), (12.5,4), and a chunk with no event yields
                            // five zero bars at x 10.
                            for (BarEntry e : entries) {
                                if (e.getY() > 0) {
                                    eventNightEntries.add(new BarEntry(entry.getX() + eventBarsLength / 2.0f, 4));
                                    break;
                                } else {
                                    eventNightEntries.add(new BarEntry(entry.getX(), 0));
                                }
                            }
                        }
                    } else {
                        for (BarEntry entry : nightCurrentDayEntries) {
                            eventNightEntries.add(new BarEntry(entry.getX() + eventBarsLength / 2.0f, entry.getY()));
                        }
                    }

                    // group event day entries
                    final List<BarEntry> eventDayEntries = new ArrayList<>();
                    if (stateGroupEntries > 1) {
                        final List<List<BarEntry>> groups = new LinkedList<>();
                        for(int i = 0; i < dayCurrentDayEntries.size(); i += stateGroupEntries) {
                            groups.add(dayCurrentDayEntries.subList(i,
                                    Math.min(i + stateGroupEntries, dayCurrentDayEntries.size())));
                        }
                        for (List<BarEntry> entries : groups) {
                            // a group with any event is shown as an event
                            if (entries.isEmpty()) {
                                continue;
                            }
                            // get the first entry to access x value
                            final BarEntry entry = entries.get(0);
                            // Same walk as for the night chunks: zero bars at the chunk start
                            // until the first event, which becomes one height-4 bar at the start
                            // plus 2.5.
                            for (BarEntry e : entries) {
                                if (e.getY() > 0) {
                                    eventDayEntries.add(new BarEntry(entry.getX() + eventBarsLength / 2.0f, 4));
                                    break;
                                } else {
                                    eventDayEntries.add(new BarEntry(entry.getX(), 0));
                                }
                            }
                        }
                    } else {
                        for (BarEntry entry : dayCurrentDayEntries) {
                            eventDayEntries.add(new BarEntry(entry.getX() + eventBarsLength / 2.0f, entry.getY()));
                        }
                    }

                    // night bardata
                    final List<Integer> nightColors = new ArrayList<>();
                    // A single colour in the list applies to every bar of the set.
                    nightColors.add(alertColor);
                    final BarDataSet nightBarDataSet = new BarDataSet(eventNightEntries, "Alert");
                    nightBarDataSet.setColors(nightColors);
                    nightBarDataSet.setDrawValues(false);
                    nightBarDataSet.setHighlightEnabled(false);
                    final BarData nightBarData = new BarData();
                    // Bar width is in x-axis units, which here are minutes, so night alert bars
                    // span 2 minutes and day alert bars 1.
                    nightBarData.setBarWidth(2f);
                    nightBarData.setHighlightEnabled(false);
                    // The set is attached only when there were minute entries, otherwise the
                    // BarData stays empty; the day set below follows the same rule.
                    if (!nightCurrentDayEntries.isEmpty()) {
                        nightBarData.addDataSet(nightBarDataSet);
                    }


                    // day bardata
                    final List<Integer> dayColors = new ArrayList<>();
                    dayColors.add(alertColor);
                    final BarDataSet dayBarDataSet = new BarDataSet(eventDayEntries, "Alert");
                    dayBarDataSet.setColors(dayColors);
                    dayBarDataSet.setDrawValues(false);
                    dayBarDataSet.setHighlightEnabled(false);
                    final BarData dayBarData = new BarData();
                    dayBarData.setBarWidth(1f);
                    dayBarData.setHighlightEnabled(false);
                    if (!dayCurrentDayEntries.isEmpty()) {
                        dayBarData.addDataSet(dayBarDataSet);
                    }

                    // Both halves are always built, and the night flag picks one of them in the
                    // map that follows.
                    return new DayNightBarData(dayBarData, nightBarData);
                })
                .map(bars -> night ? bars.night : bars.day);

        // whether the away state gets its own color
        final BehaviorSubject<Boolean> analyticsShowAwaySubject = BehaviorSubject.create();
        // Tracks the current device's analyticsShowAway flag; the states chart cannot emit until
        // this has produced a value, since combineLatest waits for all its sources.
        repository.currentDevice()
                .map((Device device) -> device.realmGet$analyticsShowAway())
                .subscribe(analyticsShowAwaySubject);

        // current day states bar data
        final Observable<BarData> statesBarDataCurrentDay =
                Observable.combineLatest(
                        sortedCurrentDayAnalyticsDaySubject,
                        deviceDates,
                        analyticsShowAwaySubject,
                        (analyticsDay, deviceDate, showAway) -> {
                            final DateTime date = deviceDate.date;
                            // the night hours are from 17:00 of the previous day until 10:00
                            final DateTime fromNight = date.minusDays(1)
                                    .withHourOfDay(17)
                                    .withMinuteOfHour(0)
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);
                            final DateTime toNight = date
                                    .withHourOfDay(10)
                                    .withMinuteOfHour(0)
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);

                            // the day hours are from the end of the night until 17:00
                            final DateTime toDay = date.withHourOfDay(17)
                                    .withMinuteOfHour(0)
                                    .withSecondOfMinute(0)
                                    .withMillisOfSecond(0);


                            final List<Analytics> nightAnalytics = new ArrayList<>();
                            final List<Analytics> dayAnalytics = new ArrayList<>();
                            for (int i = 0; i < analyticsDay.analytics.size(); ++i) {
                                final Analytics analytic = analyticsDay.analytics.get(i);
                                // Only the seconds field is zeroed before the range test. Readings
                                // outside 17:00 of the previous day to 17:00 of the selected day
                                // fall into neither list, which drops the padding between the
                                // previous midnight and 17:00.
                                final DateTime time = analytic.time.withSecondOfMinute(0);
                                if ((time.isEqual(fromNight) || time.isAfter(fromNight)) &&
                                        time.isBefore(toNight)) {
                                    nightAnalytics.add(analytic);
                                } else if ((time.isEqual(toNight) || time.isAfter(toNight)) &&
                                        time.isBefore(toDay)) {
                                    dayAnalytics.add(analytic);
                                }
                            }

                            // Five readings form one state bar five x-units wide, so neighbouring
                            // bars sit edge to edge.
                            final int stateBarsLength = 5;
                            final int nightGroupEntries = stateBarsLength;
                            final int dayGroupEntries = stateBarsLength;

                            // group night entries
                            List<List<Analytics>> nightAnalyticsGroups = new LinkedList<>();
                            // Consecutive chunks of five night readings, the last possibly
                            // shorter; each chunk becomes exactly one bar and one colour.
                            for(int i = 0; i < nightAnalytics.size(); i += nightGroupEntries) {
                                nightAnalyticsGroups.add(nightAnalytics.subList(i,
                                        Math.min(i + nightGroupEntries, nightAnalytics.size())));
                            }

                            final List<BarEntry> nightBarEntries = new ArrayList<>();
                            final List<Integer> nightColors = new ArrayList<>();
                            for (List<Analytics> analyticsGroup : nightAnalyticsGroups) {
                                if (analyticsGroup.isEmpty()) {
                                    continue;
                                }

                                // group the states and pick the most frequent of them; the x value
                                // is taken from the first element of the group
                                final Analytics firstAnalytic = analyticsGroup.get(0);
                                // Collects every state in the chunk for the contains checks below,
                                // alongside counts of the two active states.
                                final List<String> states = new ArrayList<>();
                                int numOfBreathing = 0;
                                int numOfMovement = 0;
                                for (Analytics analytic : analyticsGroup) {
                                    states.add(analytic.state);
                                    // Only breathing and movement are counted, because only they
                                    // are weighed against each other; the other states are only
                                    // tested for presence.
                                    if (analytic.state.equals("breathing")) {
                                        numOfBreathing++;
                                    } else if (analytic.state.equals("movement")) {
                                        numOfMovement++;
                                    }
                                }

                                // The bar's x is the first reading's minute from 17:00 of the
                                // previous day plus 2.5, which centres the 5-wide bar over its
                                // five minutes; the height is a fixed 10.
                                final int minutes = Minutes.minutesBetween(fromNight, firstAnalytic.time).getMinutes();
                                nightBarEntries.add(new BarEntry(minutes + stateBarsLength / 2.0f, 10));
                                // Colour precedence: any breathing or movement wins, green when
                                // movement readings outnumber breathing and blue otherwise,
                                // including ties. Otherwise any no_movement is pink, otherwise
                                // away is gold or pink by showAway, and anything else is gray. For
                                // example, breathing, movement, movement, away, no_movement gives
                                // green.
                                if (states.contains("movement") || states.contains("breathing")) {
                                    if (numOfMovement > numOfBreathing) {
                                        nightColors.add(greenColor);
                                    } else {
                                        nightColors.add(blueColor);
                                    }
                                } else if (states.contains("no_movement")) {
                                    nightColors.add(pinkColor);
                                } else if (states.contains("away")) {
                                    if (showAway) {
                                        nightColors.add(goldColor);
                                    } else {
                                        nightColors.add(pinkColor);
                                    }
                                } else {
                                    nightColors.add(grayColor);
                                }
                            }
                            // Colours are matched to bars by position, one appended per group in
                            // the same order as the entries.
                            final BarDataSet nightBarDataSet = new BarDataSet(nightBarEntries, "State");
                            nightBarDataSet.setColors(nightColors);
                            nightBarDataSet.setDrawValues(false);
                            nightBarDataSet.setHighlightEnabled(false);
                            final BarData nightBarData = new BarData();
                            nightBarData.setBarWidth(stateBarsLength);
                            nightBarData.setHighlightEnabled(false);
                            if (!nightBarEntries.isEmpty()) {
                                nightBarData.addDataSet(nightBarDataSet);
                            }

                            // group day entries
                            List<List<Analytics>> dayAnalyticsGroups = new LinkedList<>();
                            for(int i = 0; i < dayAnalytics.size(); i += dayGroupEntries) {
                                dayAnalyticsGroups.add(dayAnalytics.subList(i,
                                        Math.min(i + dayGroupEntries, dayAnalytics.size())));
                            }

                            final List<BarEntry> dayBarEntries = new ArrayList<>();
                            final List<Integer> dayColors = new ArrayList<>();
                            for (List<Analytics> analyticsGroup : dayAnalyticsGroups) {
                                if (analyticsGroup.isEmpty()) {
                                    continue;
                                }

                                // group the states and pick the most frequent of them; the x value
                                // is taken from the first element of the group
                                final Analytics firstAnalytic = analyticsGroup.get(0);
                                final List<String> states = new ArrayList<>();
                                int numOfBreathing = 0;
                                int numOfMovement = 0;
                                for (Analytics analytic : analyticsGroup) {
                                    states.add(analytic.state);
                                    if (analytic.state.equals("breathing")) {
                                        numOfBreathing++;
                                    } else if (analytic.state.equals("movement")) {
                                        numOfMovement++;
                                    }
                                }

                                // Day bars measure x from 10:00 of the selected day, so the day
                                // chart starts at 0 rather than at the night offset.
                                final int minutes = Minutes.minutesBetween(toNight, firstAnalytic.time).getMinutes();
                                dayBarEntries.add(new BarEntry(minutes + stateBarsLength / 2.0f, 10));
                                // Same colour precedence as the night groups.
                                if (states.contains("movement") || states.contains("breathing")) {
                                    if (numOfMovement > numOfBreathing) {
                                        dayColors.add(greenColor);
                                    } else {
                                        dayColors.add(blueColor);
                                    }
                                } else if (states.contains("no_movement")) {
                                    dayColors.add(pinkColor);
                                } else if (states.contains("away")) {
                                    if (showAway) {
                                        dayColors.add(goldColor);
                                    } else {
                                        dayColors.add(pinkColor);
                                    }
                                } else {
                                    dayColors.add(grayColor);
                                }
                            }
                            final BarDataSet dayBarDataSet = new BarDataSet(dayBarEntries, "State");
                            dayBarDataSet.setColors(dayColors);
                            dayBarDataSet.setDrawValues(false);
                            dayBarDataSet.setHighlightEnabled(false);
                            final BarData dayBarData = new BarData();
                            dayBarData.setBarWidth(stateBarsLength);
                            dayBarData.setHighlightEnabled(false);
                            if (!dayBarEntries.isEmpty()) {
                                dayBarData.addDataSet(dayBarDataSet);
                            }

                            return new DayNightBarData(dayBarData, nightBarData);
                        })
                    .map(bars -> night ? bars.night : bars.day);

        // Emits once every input has a value and again whenever any of them changes, pushing each
        // result into trendDataSubject.
        Observable
                .combineLatest(
                        deviceDates,
                        currentDaySummaryDaySubject,
                        eventsBarData,
                        statesBarDataCurrentDay,
                        (deviceDate, summaryDay, eventsBarData1, statesBarData) -> {
                            Timber.tag(TAG).d("analytics: COMBINING TRENDS FOR DATE: %s",
                                    deviceDate.formattedDate);
                            final TrendData trendData = new TrendData(
                                    deviceDate.deviceId, deviceDate.date, night);

                            // leave summary data to default if no data found for this day
                            final AnalyticsSummaryData summaryData = new AnalyticsSummaryData();
                            // copy some data to the summary data
                            for (AnalyticsSummaryData s : summaryDay.summaryData) {
                                // Reads the summary entry's calendar day in UTC and rebuilds that
                                // calendar day at local midnight, so it can be compared with the
                                // selected day's local midnight. When several entries match, the
                                // last one's values win.
                                final int dateYear = s.date.withZone(DateTimeZone.UTC).getYear();
                                final int dateMonth = s.date.withZone(DateTimeZone.UTC).getMonthOfYear();
                                final int dateDayOfMonth = s.date.withZone(DateTimeZone.UTC).getDayOfMonth();
                                // Starts from the current time only to obtain the default zone;
                                // the year, month, day and time of day are all replaced.
                                final DateTime date = new DateTime()
                                        .withYear(dateYear)
                                        .withMonthOfYear(dateMonth)
                                        .withDayOfMonth(dateDayOfMonth)
                                        .withTimeAtStartOfDay();
                                if (date.isEqual(summaryDay.day.withTimeAtStartOfDay())) {
                                    summaryData.nightSleepDuration = s.nightSleepDuration;
                                    summaryData.nightBedtime = s.nightBedtime;
                                    summaryData.nightWaketime = s.nightWaketime;
                                    summaryData.nightSleepQuality = s.nightSleepQuality;
                                    summaryData.nightAvgOnset = s.nightAvgOnset;
                                    summaryData.daySleepDuration = s.daySleepDuration;
                                    summaryData.dayNumNaps = s.dayNumNaps;
                                    summaryData.dayAvgDuration = s.dayAvgDuration;
                                    summaryData.daySleepQuality = s.daySleepQuality;
                                    summaryData.dayAvgOnset = s.dayAvgOnset;
                                    summaryData.totalAvgBpm = s.totalAvgBpm;
                                    summaryData.totalAvgTemp = s.totalAvgTemp;
                                    summaryData.totalAvgHumid = s.totalAvgHumid;
                                }
                            }
                            trendData.summaryData = summaryData;
                            trendData.eventsBarData = eventsBarData1;
                            trendData.statesBarData = statesBarData;
                            final DateTime today = new DateTime();
                            // Night charts count as complete after 10:00 and day charts after
                            // 17:00, the ends of the two ranges.
                            final DateTime breakpoint = night ?
                                    today.withHourOfDay(10).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0) :
                                    today.withHourOfDay(17).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                            // Visible when the selected date is before today or when the current
                            // time is past today's breakpoint. For example, in night mode, viewing
                            // today at 09:00 is hidden and at 11:00 is visible.
                            trendData.isVisible = (deviceDate.date.withTimeAtStartOfDay().isBefore(today.withTimeAtStartOfDay()) ||
                                                    today.isAfter(breakpoint)) &&
                                                  trendData.summaryData != null;
                            return trendData;
                        })
                .subscribe(trendDataSubject);
    }

    public void onDestroy() {
        // Disposes the four subscriptions added through addDisposable; clear leaves the container
        // usable, so later additions would still be accepted.
        compositeDisposable.clear();
    }

    private void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /** The same device and the same formatted day, whatever the time of day. */
    private static boolean sameDeviceAndDay(DeviceDate a, DeviceDate b) {
        return a.deviceId.equals(b.deviceId) && a.formattedDate.equals(b.formattedDate);
    }
}
