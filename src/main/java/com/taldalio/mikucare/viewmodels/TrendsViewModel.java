/*
 * Drives a trends screen showing seven consecutive days ending at a chosen date for the current
 * device. The date is held by the repository's analytics time and mirrored into dateSubject, then
 * combined with the current device id. Each distinct device/date pair is fanned out to seven
 * TrendDay helpers, one per day counting back from the date, and their results are joined into one
 * seven-item list for trends(). Device selection, the name list and the selected index work off
 * repository streams as well, and the current device also sets the away and no-access flags.
 * onDestroy passes teardown on to every TrendDay.
 */
package com.taldalio.mikucare.viewmodels;

import android.app.Activity;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.ui.adapters.data.TrendData;
import com.taldalio.mikucare.viewmodels.data.DeviceDate;
import com.taldalio.mikucare.viewmodels.data.TrendDay;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TrendsViewModel extends MikuViewModel {
    private static final int MINUTES_TO_MILLISECONDS = 60000;
    /**
     * Minutes in a day: 24 × 60 = 1440.
     */
    public static final int MINUTES_IN_DAY = 1440;

    private final BehaviorSubject<Boolean> isNightlySubject = BehaviorSubject.create();
    private final PublishSubject<Integer> selectDeviceSubject = PublishSubject.create();
    private final BehaviorSubject<List<String>> deviceNamesSubject = BehaviorSubject.create();
    private final BehaviorSubject<Integer> deviceIndexChangedSubject = BehaviorSubject.create();
    private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickCalendarSubject = PublishSubject.create();
    private final PublishSubject<DateTime> showCalendarSubject = PublishSubject.create();
    private final BehaviorSubject<List<TrendData>> trendsSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> showAwaySubject = BehaviorSubject.create();
    /**
     * Starts at false so subscribers see a value before any device has loaded.
     */
    private final BehaviorSubject<Boolean> noAccessSubject = BehaviorSubject.createDefault(false);

    /**
     * Slot i holds the helper for the chosen date minus i days; filled once in the constructor and
     * walked again by onDestroy.
     */
    private final List<TrendDay> trendDayList = new ArrayList<>();

    public void selectDevice(int index) {
        selectDeviceSubject.onNext(index);
    }

    public void clickCalendar() {
        clickCalendarSubject.onNext(true);
    }

    /**
     * Writes only to the repository; dateSubject picks the value up through its subscription to
     * repository.analyticsTime(), so the date round-trips through the repository.
     */
    public void setDate(DateTime date) {
        repository.analyticsTime(date);
    }

    public Observable<List<String>> deviceNames() {
        return deviceNamesSubject;
    }

    public Observable<Integer> deviceIndexChanged() {
        return deviceIndexChangedSubject;
    }

    public Observable<DateTime> date() {
        return dateSubject;
    }

    public Observable<DateTime> showCalendar() {
        return showCalendarSubject;
    }

    public Observable<List<TrendData>> trends() {
        return trendsSubject;
    }

    public Observable<Boolean> showAway() {
        return showAwaySubject;
    }

    public Observable<Boolean> noAccess() {
        return noAccessSubject;
    }

    public TrendsViewModel(MikuApplication application, Activity activity, boolean isNightly) {
        super(application);

        // Emits only when the device id or formattedDate changes, comparing those fields rather
        // than whole objects, so a new DateTime with the same formatted value for the same device
        // is not re-sent.
        Observable<DeviceDate> deviceDateObservable = Observable
                .combineLatest(repository.currentDeviceId(), dateSubject, DeviceDate::new)
                .distinctUntilChanged((left, right) -> left.deviceId.equals(right.deviceId) && left.formattedDate.equals(right.formattedDate));

        Observable<List<Device>> devicesObservable = repository.devices();

        BehaviorSubject<Boolean> showAwayObservable = showAwaySubject;

        // Clicks before the device list exists are dropped; the index must be within the latest
        // list, or get throws and ends this subscription.
        addDisposable(selectDeviceSubject
                .withLatestFrom(devicesObservable, (index, devices) -> devices.get(index))
                .subscribe(device -> repository.setCurrentDeviceId(device.realmGet$deviceId())));

        // One list of names per device list, with "Unknown" for missing names; an identical name
        // list is not re-emitted.
        repository.devices()
                .flatMap(devices -> Observable.fromIterable(devices)
                        .map(device -> device.realmGet$subjectName() != null ? device.realmGet$subjectName() : "Unknown")
                        .toList().toObservable())
                .distinctUntilChanged()
                .subscribe(deviceNamesSubject);

        // Index of the current device in the list; when the id is not in the list the -1 is
        // filtered out and no index is sent.
        Observable.combineLatest(repository.currentDeviceId(), repository.devices(), (currentDeviceId, devices) -> {
            int i = 0;
            for (Device device : devices) {
                if (device.realmGet$deviceId().equals(currentDeviceId)) {
                    return i;
                }
                i++;
            }
            return -1;
        })
                .filter(index -> index > -1)
                .distinctUntilChanged()
                .subscribe(deviceIndexChangedSubject);

        // The calendar opens on the date currently shown; clicks before any date exists are
        // dropped.
        clickCalendarSubject
                .withLatestFrom(dateSubject, (click, date) -> date)
                .subscribe(showCalendarSubject);

        // Seven helpers built with the same arguments; each tells its day apart only by the
        // DeviceDate it is given below.
        TrendDay day0 = new TrendDay(application, activity, isNightly);
        TrendDay day1 = new TrendDay(application, activity, isNightly);
        TrendDay day2 = new TrendDay(application, activity, isNightly);
        TrendDay day3 = new TrendDay(application, activity, isNightly);
        TrendDay day4 = new TrendDay(application, activity, isNightly);
        TrendDay day5 = new TrendDay(application, activity, isNightly);
        TrendDay day6 = new TrendDay(application, activity, isNightly);

        trendDayList.add(day0);
        trendDayList.add(day1);
        trendDayList.add(day2);
        trendDayList.add(day3);
        trendDayList.add(day4);
        trendDayList.add(day5);
        trendDayList.add(day6);

        // Emits nothing until all seven days have produced data once; after that any single day's
        // update re-emits the full list, ordered newest first (day0 is the chosen date).
        Observable.combineLatest(
                day0.trendData(),
                day1.trendData(),
                day2.trendData(),
                day3.trendData(),
                day4.trendData(),
                day5.trendData(),
                day6.trendData(),
                (data0, data1, data2, data3, data4, data5, data6) -> {
                    List<TrendData> result = new ArrayList<>();
                    result.add(data0);
                    result.add(data1);
                    result.add(data2);
                    result.add(data3);
                    result.add(data4);
                    result.add(data5);
                    result.add(data6);
                    return result;
                })
                .subscribe(trendsSubject);

        addDisposable(deviceDateObservable
                .distinctUntilChanged((left, right) -> left.deviceId.equals(right.deviceId) && left.formattedDate.equals(right.formattedDate))
                .subscribe(deviceDate -> {
                    // Fans one pair out into seven, e.g. a chosen date of the 10th gives the 10th
                    // to slot 0 down to the 4th to slot 6, all for the same device.
                    for (int i = 0; i < 7; i++) {
                        DateTime date = deviceDate.date.minusDays(i);
                        DeviceDate dateToEmit = new DeviceDate(deviceDate.deviceId, date);
                        trendDayList.get(i).deviceDate(dateToEmit);
                    }
                }));

        // dateSubject's only source; because it is a BehaviorSubject already subscribed to above,
        // the first repository date reaches the fan-out at once.
        repository.analyticsTime().subscribe(dateSubject);
        isNightlySubject.onNext(isNightly);

        // The away flag follows the current device's analytics setting on every device emission.
        repository.currentDevice()
                .map(Device::realmGet$analyticsShowAway)
                .subscribe(showAwayObservable);

        // Wrappers with no device are skipped; the access value is then mapped on the main thread.
        addDisposable(repository.currentDeviceWrapper()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(wrapper -> wrapper.device != null)
                .map(wrapper -> wrapper.device)
                .subscribe(device -> {
                    // "live" and "none" both set no-access to true; any other value, or a null
                    // value, sets it to false.
                    if (device.realmGet$deviceAccess() != null) {
                        if (device.realmGet$deviceAccess().equals("live")) {
                            noAccessSubject.onNext(true);
                        } else if (device.realmGet$deviceAccess().equals("none")) {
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
     * Each TrendDay is torn down before the base class cleans up this model's own subscriptions.
     */
    @Override
    public void onDestroy() {
        for (TrendDay day : trendDayList) {
            day.onDestroy();
        }
        super.onDestroy();
    }
}
