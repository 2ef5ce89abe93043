/*
 * Runs an activity feed for the current device: it turns view inputs (page fetch, pull to refresh,
 * filter choice, date jump, row click, star, delete, share, download, player progress) into RxJava
 * streams and calls the client for pages of activity. It writes each page into the repository
 * cache for the active filter type and reads that cache back. It then filters and sorts the list
 * newest first and picks one selected item through a shared current index and current activity.
 * From the selected item it fetches video detail, builds a description, and publishes what to play
 * through Observables and two lazily created LiveData objects. All wiring is done once in the
 * constructor, so every input method only emits into a subject that is already subscribed.
 */
package com.taldalio.mikucare.viewmodels;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.taldalio.mikucare.MikuApplication;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.ui.adapters.ActivityFilterAdapter;
import com.taldalio.mikucare.ui.adapters.DeviceActivityAdapter;
import com.taldalio.mikucare.ui.adapters.TimelineActivityAdapter;
import com.taldalio.mikucare.ui.adapters.data.ActivityFilter;
import com.taldalio.mikucare.viewmodels.data.PositionOffset;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class ActivityViewModel extends MikuViewModel implements DeviceActivityAdapter.Delegate, TimelineActivityAdapter.Delegate, ActivityFilterAdapter.Delegate {

    /**
     * Page size passed to every client activity query: next page, pull to refresh and before-date
     * queries.
     */
    private static final int ACTIVITY_LIMIT = 20;

    // INPUTS
    private final PublishSubject<Boolean> pullToRefresh = PublishSubject.create();
    /**
     * Emits a trigger that the constructor pairs with the latest device id and activity type. It
     * then queries from the current time and stores the result through refreshDeviceActivity
     * instead of cacheDeviceActivity. A trigger sent before both of those values exist is dropped
     * by withLatestFrom.
     */
    public void pullToRefresh() {
       pullToRefresh.onNext(true);
    }

    /**
     * Backed by a BehaviorSubject, so a subscriber that arrives late gets the last list at once.
     * Each value pairs the selection-marked list with an upgrade flag computed from the current
     * device.
     */
    public Observable<UpgradeDeviceActivities> deviceActivity() {
        return upgradeDeviceActivitiesSubject;
    }
    private final BehaviorSubject<UpgradeDeviceActivities> upgradeDeviceActivitiesSubject = BehaviorSubject.create();
    public static class UpgradeDeviceActivities {
        public UpgradeDeviceActivities(List<DeviceActivity> deviceActivities, boolean needsUpgrade) {
            this.deviceActivities = deviceActivities;
            this.needsUpgrade = needsUpgrade;
        }
        public final List<DeviceActivity> deviceActivities;
        public final boolean needsUpgrade;
    }
    /**
     * Holds the filtered, newest-first list in which isSelected is true only on items equal to the
     * current activity. It feeds both the upgrade combiner and the position() index.
     */
    private final BehaviorSubject<List<DeviceActivity>> deviceActivity = BehaviorSubject.create();


    private final PublishSubject<Boolean> fetchNextPage = PublishSubject.create();
    /**
     * The trigger is joined to device id and activity type with combineLatest, not withLatestFrom.
     * So after the first call, a later change of device or filter type also starts a page query,
     * reusing the last trigger value.
     */
    public void fetchNextPage() {
        fetchNextPage.onNext(true);
    }

    public Observable<DeviceActivity> showNoVideoDialog() { return showNoVideoDialog; }
    private final PublishSubject<DeviceActivity> showNoVideoDialog = PublishSubject.create();

    /**
     * Returns the showVideo stream, which carries activity detail fetched from the client and
     * emits only when that detail has a video URL.
     */
    public Observable<DeviceActivity> currentDeviceActivity() { return showVideo; }
    private final PublishSubject<DeviceActivity> showVideo = PublishSubject.create();

    public Observable<DeviceActivity> shareVideo() { return shareVideo; }
    private final PublishSubject<DeviceActivity> shareVideo = PublishSubject.create();

    /**
     * The selected activity. It is set by the index pipeline and by the star and unstar results,
     * and it is read by delete, star, share, download, isSaved and the video pipelines.
     */
    private final BehaviorSubject<DeviceActivity> currentDeviceActivity = BehaviorSubject.create();
    /**
     * Index into the filtered list sorted newest first, so 0 is the newest item. It is written by
     * the date lookup, row clicks, playNextVideo and scrollTo.
     */
    private final BehaviorSubject<Integer> currentIndexSubject = BehaviorSubject.createDefault(0);
    private final PublishSubject<DeviceActivity> clickDeviceActivitySubject = PublishSubject.create();
    private final PublishSubject<Boolean> playNextVideoSubject = PublishSubject.create();
    /**
     * Moves to index minus one, because the list runs newest first and the next item in time sits
     * one slot earlier. At index 0 the result is -1, which is filtered out, so nothing plays.
     */
    public void playNextVideo() {
        playNextVideoSubject.onNext(true);
    }

    private final PublishSubject<Boolean> clickDeleteSubject = PublishSubject.create();
    /**
     * Deletes whatever currentDeviceActivity holds at the moment of the click; nothing happens if
     * no activity has been selected yet.
     */
    public void clickDelete() {
        clickDeleteSubject.onNext(true);
    }

    private final PublishSubject<Boolean> clickStarSubject = PublishSubject.create();
    /**
     * Routes the current activity to the star or unstar pipeline depending on its isSaved flag.
     */
    public void clickStar() {
        clickStarSubject.onNext(true);
    }

    private final PublishSubject<Boolean> clickShareSubject = PublishSubject.create();
    public void clickShare() {
        clickShareSubject.onNext(true);
    }

    public Observable<String> videoDescription() {
        return videoDescriptionSubject;
    }
    private final BehaviorSubject<String> videoDescriptionSubject = BehaviorSubject.create();

    private final PublishSubject<Float> playerPercentSubject = PublishSubject.create();
    /**
     * The percent is paired with the selected item's position in the filtered list and republished
     * as a timeline PositionOffset.
     */
    public void playerPercent(float percent) {
        playerPercentSubject.onNext(percent);
    }
    public Observable<PositionOffset> timelinePositionOffset() {
        return timelinePositionOffsetSubject;
    }
    private final PublishSubject<PositionOffset> timelinePositionOffsetSubject = PublishSubject.create();

    /**
     * Sets the current index to the given position and the seek to 1 minus the offset, so an
     * offset of 0.25 gives a seek of 0.75.
     */
    public void scrollTo(PositionOffset positionOffset) {
        Timber.d("view model scroll to: %s, %s", positionOffset.position, positionOffset.offset);
        scrollToSubject.onNext(positionOffset);
    }
    private final PublishSubject<PositionOffset> scrollToSubject = PublishSubject.create();

    /**
     * Start position used to build PlayVideo; it starts at 0 and is reset to 0 whenever
     * playNextVideo advances.
     */
    private final BehaviorSubject<Float> seekSubject = BehaviorSubject.createDefault(0f);

    public Observable<Boolean> timeline() {
        return timelineSubject;
    }
    /**
     * Timeline visibility; it starts true and is flipped by toggleTimeline.
     */
    private final BehaviorSubject<Boolean> timelineSubject = BehaviorSubject.createDefault(true);
    private final PublishSubject<Boolean> toggleTimelineSubject = PublishSubject.create();

    public Observable<Boolean> filter() {
        return filterSubject;
    }
    /**
     * Filter panel visibility; it starts false, is flipped by toggleFilter and is forced false
     * after a filter is chosen.
     */
    private final BehaviorSubject<Boolean> filterSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> toggleFilterSubject = PublishSubject.create();

    public void toggleTimeline() {
        toggleTimelineSubject.onNext(true);
    }
    public void toggleFilter() {
        toggleFilterSubject.onNext(true);
    }
    public Observable<String> activityType() {
        return activityTypeSubject;
    }
    /**
     * Filter key, starting at "All". The keys offered are "All", "Movement", "No Movement",
     * "Sound" and "Starred". It selects the cache stream, the client query and the in-memory
     * filter.
     */
    private final BehaviorSubject<String> activityTypeSubject = BehaviorSubject.createDefault("All");
    public Observable<List<ActivityFilter>> activityFilters() {
        return activityFiltersSubject;
    }
    private final BehaviorSubject<List<ActivityFilter>> activityFiltersSubject = BehaviorSubject.create();

    private final BehaviorSubject<DateTime> beforeDateSubject = BehaviorSubject.create();
    /**
     * Feeds beforeDateSubject, which sets the current date used to locate the index, starts a
     * query for activity before that date and is posted to the before-date LiveData.
     */
    public void moveToDate(DateTime dateTime) {
        beforeDateSubject.onNext(dateTime);
    }

    private final PublishSubject<Boolean> clickDownloadSubject = PublishSubject.create();
    public void clickDownload() {
        clickDownloadSubject.onNext(true);
    }
    public Observable<DeviceActivity> downloadVideo() {
        return downloadVideoSubject;
    }
    private final PublishSubject<DeviceActivity> downloadVideoSubject = PublishSubject.create();

    /**
     * Holds what the player should load: the video URL, a start position taken from the seek or
     * timeline offset, and whether to play at once.
     */
    public static class PlayVideo {
        PlayVideo(String url, float position, boolean autoPlay) {
            this.url = url;
            this.position = position;
            this.autoPlay = autoPlay;
        }
        public String url;
        public float position;
        public boolean autoPlay;
    }

    private final BehaviorSubject<PlayVideo> playVideoSubject = BehaviorSubject.create();
    private MutableLiveData<PlayVideo> playVideoLiveData;
    /**
     * Created on first call. Values from playVideoSubject are posted only if this object exists
     * when they arrive, so plays emitted before the first call never reach it.
     */
    public LiveData<PlayVideo> getPlayVideoLiveData() {
        if (playVideoLiveData == null) {
            playVideoLiveData = new MutableLiveData<>();
        }
        return playVideoLiveData;
    }

    public void setOrientation(int orientation) {
        // Forwards to the repository; this class does not read orientation back.
        repository.setOrientation(orientation);
    }

    public void changeOrientation(int orientation) {
        Timber.d("change orientation to %s", orientation);
    }

    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();

    /**
     * Turns the peer connection speaker off if a client exists. It also re-emits the last
     * PlayVideo with the latest timeline offset as its position.
     */
    public void onResume() {
        onResumeSubject.onNext(true);
    }

    /**
     * Turns the peer connection speaker back on if a client exists.
     */
    public void onPause() {
        onPauseSubject.onNext(true);
    }

    public Observable<Boolean> isSaved() {
        return isSavedSubject;
    }
    private final BehaviorSubject<Boolean> isSavedSubject = BehaviorSubject.create();

    /**
     * Creation time of the current activity. When a new filtered list arrives, this lets the index
     * lookup find the same point in time instead of jumping to the top.
     */
    private final BehaviorSubject<DateTime> currentDateSubject = BehaviorSubject.create();

    @Override
    protected void onCleared() {
        Timber.d("====== on cleared =======");
        // Runs onDestroy before the framework's onCleared.
        onDestroy();
        super.onCleared();
    }

    /**
     * Latest autoplay choice; it is read only when a PlayVideo is built and does not by itself
     * trigger a new one.
     */
    private final BehaviorSubject<Boolean> autoPlaySubject = BehaviorSubject.createDefault(false);
    public void autoPlay(boolean autoplay) {
        autoPlaySubject.onNext(autoplay);
    }

    private MutableLiveData<DateTime> beforeDateLiveData;
    /**
     * Created on first call. Each beforeDateSubject value is posted only if this object already
     * exists at that moment.
     */
    public LiveData<DateTime> getBeforeDateLiveData() {
        if (beforeDateLiveData == null) {
            beforeDateLiveData = new MutableLiveData<>();
        }
        return beforeDateLiveData;
    }

    /**
     * Index of the first selected item in the newest-first list; if nothing is selected the value
     * equals the list size.
     */
    public Observable<Integer> position() {
        return positionSubject;
    }
    private final PublishSubject<Integer> positionSubject = PublishSubject.create();

    /**
     * True when the last before-date query returned at least one activity on the same calendar day
     * as the requested date.
     */
    public Observable<Boolean> hasActivity() {
        return hasActivitySubject;
    }
    private final BehaviorSubject<Boolean> hasActivitySubject = BehaviorSubject.create();

    public void clickCalendar() {
        // Leads to showCalendar emitting the device's max activity days, but only when the device
        // wrapper holds a non-null device.
        clickCalendarSubject.onNext(true);
    }
    private final PublishSubject<Boolean> clickCalendarSubject = PublishSubject.create();
    public Observable<Integer> showCalendar() {
        return showCalendarSubject;
    }
    private final PublishSubject<Integer> showCalendarSubject = PublishSubject.create();

    public Observable<Boolean> showPaywall() {
        return repository.currentDevice().map(Device::showActivityPaywall);
    }

    public Observable<Boolean> startUpgradeActivity() {
        return upgradeClickedSubject;
    }

    private final PublishSubject<Boolean> upgradeClickedSubject = PublishSubject.create();

    public ActivityViewModel(MikuApplication application) {
        super(application);

        // Starts as an empty list and holds the cached list for the active filter type.
        // fetchNextPage reads it to find the oldest item already loaded.
        BehaviorSubject<List<DeviceActivity>> cachedActivities = BehaviorSubject.createDefault(new ArrayList<>());
        final PublishSubject<Boolean> pullToRefresh = this.pullToRefresh;
        BehaviorSubject<List<DeviceActivity>> paginatedActivities = BehaviorSubject.create();

        final PublishSubject<DeviceActivity> showVideo = this.showVideo;
        final Observable<String> deviceIds = repository.currentDeviceId();
        final PublishSubject<DeviceActivity> showNoVideoDialog = this.showNoVideoDialog;
        // The combiner ignores the trigger value and keeps only device id and activity type; the
        // cached list is joined in the next step.
        addDisposable(Observable.combineLatest(this.fetchNextPage, deviceIds, this.activityTypeSubject, (trigger, deviceId, activityType) -> {
            Timber.d("starting new page");
            return new Pair<>(deviceId, activityType);
        })
            .subscribeOn(Schedulers.computation())
            .withLatestFrom(cachedActivities, (pair, list) -> {
                Timber.d("calculating before id");
                String deviceId = pair.first;
                String activityType = pair.second;
                DateTime lastActivityCreatedAt;
                String lastActivityId;
                // With no cached items, the page is requested from the current time, which gives
                // the newest page.
                if (list.isEmpty()) {
                    lastActivityId = null;
                    lastActivityCreatedAt = new DateTime();
                }
                else {
                    // Sorts the cached list in place newest first, so the last element is the
                    // oldest. For items at 10:00, 9:00 and 8:00, the 8:00 item's millis become the
                    // page bound.
                    Collections.sort(list, (da1, da2) -> da2.createdAt.compareTo(da1.createdAt));
                    DeviceActivity lastActivity = list.get(list.size() - 1);
                    lastActivityCreatedAt = lastActivity.createdAt;
                    lastActivityId = lastActivity.activityId;
                }
                // The oldest activity id is stored as beforeId, but the queries below use only the
                // timestamp.
                return new LastDeviceActivity(deviceId, lastActivityCreatedAt.getMillis(), lastActivityId, activityType);
            })
            .flatMapSingle(lastDeviceActivity -> {
                // The filter defaults to "All" rather than null, so "All" reaches the last branch.
                // There queryFilterForType gives null, which requests every type, as the null
                // branch does.
                if (lastDeviceActivity.type == null) {
                    Timber.d("page query ALL");
                    return client.deviceActivity(lastDeviceActivity.deviceId, null, lastDeviceActivity.timestamp, ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
                }
                else if (lastDeviceActivity.type.equals("Starred")) {
                    Timber.d("page query STARRED");
                    return client.savedDeviceActivity(lastDeviceActivity.deviceId, lastDeviceActivity.timestamp, ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
                }
                Timber.d("page query %s", lastDeviceActivity.type);
                return client.deviceActivity(lastDeviceActivity.deviceId, queryFilterForType(lastDeviceActivity.type), lastDeviceActivity.timestamp, ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
            })
            .map(response -> response.data)
            .subscribe(list -> {
                Timber.d("fetched new data");
                paginatedActivities.onNext(list);
            }));

        // Each page is cached under the filter type current when the page arrives, which can
        // differ from the type when it was requested.
        addDisposable(paginatedActivities
            .map(da -> {
                Timber.d("---- paginated device activity changed");
                return da;
            })
            .withLatestFrom(this.activityTypeSubject, Pair::new)
            .subscribe(pair -> {
                this.cacheDeviceActivity(pair.second, pair.first);
            }));


        // Each type change switches which repository cache stream feeds cachedActivities. Because
        // this is flatMap, streams opened for earlier types stay subscribed, and any later
        // emission from them also reaches cachedActivities.
        this.activityTypeSubject.map(type -> {
            Timber.d("ACTIVITY TYPE: %s", type);
            return type;
        })
            .flatMap(this::cachedDeviceActivity)
            .map(list -> {
                Timber.d("retrieved cached activity: %s", list.size());
                return list;
            })
            .subscribe(cachedActivities);

        BehaviorSubject<List<DeviceActivity>> filteredActivities = BehaviorSubject.create();
        // Emits only after both the activity type and the device id have a value; the cached list
        // alone does not start filtering.
        cachedActivities.withLatestFrom(this.activityTypeSubject, repository.currentDeviceId(), FilteredActivity::new)
            .map(filteredActivity -> {
                Timber.d("filter fetched activity");
                return this.filterByType(filteredActivity.deviceActivity, filteredActivity.activityType, filteredActivity.deviceId);
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(filteredActivities);

        filteredActivities
            .withLatestFrom(this.currentDateSubject, (list, createdAt) -> {
                Collections.sort(list, Collections.reverseOrder((da1, da2) -> da1.createdAt.compareTo(da2.createdAt)));
                int index = 0;
                for (DeviceActivity deviceActivity : list) {
                    if (deviceActivity.createdAt.isBefore(createdAt) || deviceActivity.createdAt.isEqual(createdAt)) {
                        Timber.d("activity created: %s is before: %s at %s", deviceActivity.createdAt, createdAt, index);
                        return index;
                    }
                    Timber.d("activity created: %s is not before: %s at %s", deviceActivity.createdAt, createdAt, index);
                    index++;
                }
                Timber.d("activity not found, index is: %s", index);
                return 0;
            })
            .subscribe(currentIndexSubject);

        // Combines the list with the index; an index outside the list is ignored. Writing
        // currentDateSubject here does not re-run the lookup above, because that step only reads
        // the date through withLatestFrom.
        addDisposable(Observable.combineLatest(filteredActivities, currentIndexSubject.distinctUntilChanged(), Pair::new)
            .subscribe(pair -> {
                Timber.d("index is now %s", pair.second);
                List<DeviceActivity> list = pair.first;
                Collections.sort(list, Collections.reverseOrder((da1, da2) -> da1.createdAt.compareTo(da2.createdAt)));
                final int index = pair.second;
                if (!list.isEmpty() && list.size() > index) {

                    DeviceActivity deviceActivity = list.get(index);
                    Timber.d("setting current device to %s at %s", deviceActivity.activityId, deviceActivity.createdAt);
                    currentDeviceActivity.onNext(deviceActivity);
                    currentDateSubject.onNext(deviceActivity.createdAt);
                }
            }));

        // distinctUntilChanged ignores a repeat click on the same activity. indexOf compares with
        // equals, and -1, meaning the item is not in the list, leaves the index unchanged.
        addDisposable(this.clickDeviceActivitySubject.distinctUntilChanged()
            .withLatestFrom(filteredActivities, (clickedActivity, list) -> list.indexOf(clickedActivity))
            .subscribe(index -> {
                if(index >= 0) {
                    currentIndexSubject.onNext(index);
                }
            }));

        // A date jump moves the current date directly, so the next filtered list is positioned at
        // that date.
        this.beforeDateSubject.subscribe(currentDateSubject);

        addDisposable(this.playNextVideoSubject.withLatestFrom(currentIndexSubject, (trigger, index) -> {
            Timber.d("PLAY NEXT VIDEO: %s", index);
            return index - 1;
        })
            .filter(index -> index >= 0)
            .subscribe(index -> {
                // Resets the seek before the index changes, so the next video starts from the
                // beginning.
                this.seekSubject.onNext(0f);
                currentIndexSubject.onNext(index);
            }));

        // Sets isSelected on the list's own objects, which are the same objects held in the
        // filtered and cached lists. It then emits a new list holding them, so filteredActivities
        // also sees the flags.
        Observable.combineLatest(filteredActivities, currentDeviceActivity.distinctUntilChanged(), (list, activity) -> {
            Timber.d("compile device activity data: %s, %s", list.size(), activity.activityId);
            Collections.sort(list, Collections.reverseOrder((da1, da2) -> da1.createdAt.compareTo(da2.createdAt)));
            List<DeviceActivity> newList = new ArrayList<>();
            for (DeviceActivity deviceActivity : list) {
                if (deviceActivity.equals(activity)) {
                    Timber.d("---- SET SELECTED: %s", activity.activityId);
                    deviceActivity.isSelected = true;
                }
                else {
                    deviceActivity.isSelected = false;
                }
                newList.add(deviceActivity);
            }
            return newList;
        }).subscribe(this.deviceActivity);

        Observable<UpgradeDeviceActivities> upObservable = Observable.combineLatest(deviceActivity, repository.currentDevice(), (List<DeviceActivity> deviceActivities, Device device) -> {
            // needsUpgrade is true when the device has an activityDisplay value other than
            // "upgrade365", and false when that value is null.
            boolean needsUpgrade = device.realmGet$activityDisplay() != null && !device.realmGet$activityDisplay().equals("upgrade365");
            return new UpgradeDeviceActivities(deviceActivities, needsUpgrade);
        });
        addDisposable(upObservable.subscribe(upgradeDeviceActivitiesSubject::onNext));
        // Sorts again before scanning, so the index matches the newest-first order the view shows.
        this.deviceActivity.map(list -> {
            Collections.sort(list, Collections.reverseOrder((da1, da2) -> da1.createdAt.compareTo(da2.createdAt)));
            int index = 0;
            for (DeviceActivity deviceActivity : list) {
                if (deviceActivity.isSelected) {
                    break;
                }
                index++;
            }
            return index;
        }).subscribe(positionSubject);

        // Deletes on the server first. On success it marks the matching cached item isDeleted and
        // writes the list back for the current type, and the filter then drops it.
        PublishSubject<DeviceActivity> deleteActivity = PublishSubject.create();
        addDisposable(deleteActivity
            .flatMapSingle(deviceActivity -> {
                return this.client.deleteDeviceActivity(deviceActivity.deviceId, deviceActivity.activityId)
                    .onErrorResumeNext(new ErrorHandlerFunction<>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(response -> new DeviceActivityResponse(response.success, deviceActivity));
            })
            .filter(response -> response.success)
            .map(response -> response.deviceActivity)
            .withLatestFrom(this.activityTypeSubject, DeviceActivityType::new)
            .flatMap(deviceActivityType -> {
                // take(1) reads one snapshot of the cache; without it the cache stream would stay
                // open and each later cache update would rerun this write-back.
                return this.cachedDeviceActivity(deviceActivityType.activityType).take(1).map(list -> new Pair<>(deviceActivityType, list));
            })
            .map(pair -> {
                DeviceActivityType deviceActivityType = pair.first;
                List<DeviceActivity> list = pair.second;
                List<DeviceActivity> newList = new ArrayList<>();
                for (DeviceActivity da : list) {
                    if (da.activityId.equals(deviceActivityType.deviceActivity.activityId)) {
                        da.isDeleted = true;
                    }
                    newList.add(da);
                }
                return new Pair<>(newList, deviceActivityType.activityType);
            })
            .subscribe(pair -> {
                this.cacheDeviceActivity(pair.second, pair.first);
            }));

        PublishSubject<DeviceActivity> starActivity = PublishSubject.create();
        addDisposable(starActivity
            .filter(deviceActivity -> !deviceActivity.isSaved)
            .map(deviceActivity -> {
                Timber.d("==== STAR DEVICE ACTIVITY: %s", deviceActivity.activityId);
                return deviceActivity;
            })
            .flatMapSingle(deviceActivity -> this.client.saveDeviceActivity(deviceActivity.deviceId, deviceActivity.activityId)
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> {
                    Timber.d("---- mapping response: %s", response.success);
                    return new DeviceActivityResponse(response.success, deviceActivity);
                })
            )
        .filter(response -> response.success)
        .map(response -> response.deviceActivity)
        .withLatestFrom(this.activityTypeSubject, DeviceActivityType::new)
        .flatMap(deviceActivityType -> {
            Timber.d("--- fetching cached device activity");
            DeviceActivity deviceActivity = deviceActivityType.deviceActivity;
            // Sets the flag on the object and republishes it, so isSaved() reflects the change
            // before the cache write below finishes.
            deviceActivity.isSaved = true;
            currentDeviceActivity.onNext(deviceActivity);
            return this.cachedDeviceActivity(deviceActivityType.activityType).take(1).map(list -> {
                Timber.d("--- pairing cached device");
                return new Pair<>(deviceActivityType, list);
            });
        })
        .map(pair -> {
            Timber.d("---- mark as isSaved: %s", pair.first.deviceActivity.activityId);
            List<DeviceActivity> list = pair.second;
            DeviceActivityType deviceActivityType = pair.first;
            List<DeviceActivity> newList = new ArrayList<>();
            for (DeviceActivity da : list) {
                if (da.activityId.equals(pair.first.deviceActivity.activityId)) {
                    da.isSaved = true;
                }
                newList.add(da);
            }
            return new Pair<>(newList, deviceActivityType.activityType);
        })
        .subscribe(pair -> {
            Timber.d("---- cache starred device activity: %s, %s", pair.second, pair.first.size());
            this.cacheDeviceActivity(pair.second, pair.first);
        }));

        addDisposable(starActivity
            .filter(deviceActivity -> deviceActivity.isSaved)
            .map(deviceActivity -> {
                Timber.d("==== UNSTAR DEVICE ACTIVITY: %s", deviceActivity.activityId);
                return deviceActivity;
            })
            .flatMapSingle(deviceActivity -> this.client.deleteSavedDeviceActivity(deviceActivity.deviceId, deviceActivity.activityId)
                .onErrorResumeNext(new ErrorHandlerFunction<>())
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> new DeviceActivityResponse(response.success, deviceActivity))
            )
            .filter(response -> response.success)
            .map(response -> response.deviceActivity)
            .withLatestFrom(this.activityTypeSubject, DeviceActivityType::new)
            .flatMap(deviceActivityType -> {
                Timber.d("--- fetching cached device activity");
                DeviceActivity deviceActivity = deviceActivityType.deviceActivity;
                deviceActivity.isSaved = false;
                currentDeviceActivity.onNext(deviceActivity);
                return this.cachedDeviceActivity(deviceActivityType.activityType).take(1).map(list -> {
                    Timber.d("pairing cached device");
                    return new Pair<>(deviceActivityType, list);
                });
            })
            .map(pair -> {
                Timber.d("---- mark as NOT isSaved: %s", pair.first.deviceActivity.activityId);
                List<DeviceActivity> list = pair.second;
                DeviceActivityType deviceActivityType = pair.first;
                List<DeviceActivity> newList = new ArrayList<>();
                for (DeviceActivity da : list) {
                    if (da.activityId.equals(deviceActivityType.deviceActivity.activityId)) {
                        da.isSaved = false;
                    }
                    newList.add(da);
                }
                return new Pair<>(newList, deviceActivityType.activityType);
            })
            .subscribe(pair -> {
                Timber.d("---- cache unstarred device activity: %s, %s", pair.second, pair.first.size());
                this.cacheDeviceActivity(pair.second, pair.first);
            }));

        // A newly selected activity with no video URL opens the no-video dialog instead of
        // fetching detail.
        this.currentDeviceActivity
            .distinctUntilChanged()
            .filter(deviceActivity -> deviceActivity.videoUrl == null)
            .subscribe(showNoVideoDialog);

        // show video
        this.currentDeviceActivity
            .distinctUntilChanged()
            .filter(deviceActivity -> deviceActivity.videoUrl != null)
            .flatMapSingle(deviceActivity -> this.client.deviceActivityDetail(deviceActivity.deviceId, deviceActivity.activityId).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .filter(response -> response.data != null && response.data.videoUrl != null)
            .map(response -> response.data)
            .subscribe(showVideo);

        addDisposable(pullToRefresh
            .withLatestFrom(repository.currentDeviceId(), this.activityTypeSubject, (trigger, device, activityType) -> new Pair<>(device, activityType))
            .flatMapSingle(pair -> {
                Timber.d("PULL TO REFRESH");
                String device = pair.first;
                String type = pair.second;
                // Pull to refresh always queries from now, whatever the current date.
                DateTime createdAt = new DateTime();
                if (type == null) {
                    return this.client.deviceActivity(device, null, createdAt.getMillis(), ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
                }
                else if (type.equals("Starred")) {
                    return this.client.savedDeviceActivity(device, createdAt.getMillis(), ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
                }
                else {
                    return this.client.deviceActivity(device, queryFilterForType(type), createdAt.getMillis(), ACTIVITY_LIMIT).onErrorResumeNext(new ErrorHandlerFunction<>());
                }
            })
            .map(response -> response.data)
            .withLatestFrom(this.activityTypeSubject, Pair::new)
            .subscribe(pair -> {
                this.refreshDeviceActivity(pair.second, pair.first);
            }));

        // Fetches detail again for each showVideo value; the result drives PlayVideo, while
        // showVideo itself drives the description.
        BehaviorSubject<DeviceActivity> videoDetails = BehaviorSubject.create();
        showVideo
            .flatMapSingle(deviceActivity -> this.client.deviceActivityDetail(deviceActivity.deviceId, deviceActivity.activityId).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .filter(response -> response.data != null && response.data.videoUrl != null)
            .map(response -> response.data)
            .subscribe(videoDetails);

        showVideo.map(deviceActivity -> {
            String activityString = "";
            // "alarm" and "NO_MOVEMENT" share one label. An unknown type leaves the label empty,
            // so the text starts with " | " followed by the formatted time.
            switch (deviceActivity.type) {
                case "alarm":
                case "NO_MOVEMENT":
                    activityString = application.getApplicationContext().getResources().getString(R.string.activity_no_movement);
                    break;
                case "SOUND":
                    activityString = application.getApplicationContext().getResources().getString(R.string.activity_sound);
                    break;
                case "MOVEMENT":
                    activityString = application.getApplicationContext().getResources().getString(R.string.activity_movement);
            }

            DateTimeFormatter formatter = DateTimeFormat.forPattern("MM.dd \u2022 h:mm a");
            return activityString + " | " + deviceActivity.createdAt.toString(formatter);
        }).subscribe(videoDescriptionSubject);

        // Each action uses the activity selected at the moment of the click; a click before any
        // selection is dropped.
        this.clickDeleteSubject.withLatestFrom(this.currentDeviceActivity, (trigger, deviceActivity) -> deviceActivity).subscribe(deleteActivity);
        this.clickStarSubject.withLatestFrom(this.currentDeviceActivity, (trigger, deviceActivity) -> deviceActivity).subscribe(starActivity);
        // Share and download each fetch fresh detail and emit only when it has a video URL.
        this.clickShareSubject
            .withLatestFrom(this.currentDeviceActivity, (trigger, deviceActivity) -> deviceActivity)
            .flatMapSingle(deviceActivity -> this.client.deviceActivityDetail(deviceActivity.deviceId, deviceActivity.activityId).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .filter(response -> response.data != null && response.data.videoUrl != null)
            .map(response -> response.data)
            .subscribe(shareVideo);

        this.clickDownloadSubject
            .withLatestFrom(this.currentDeviceActivity, (trigger, deviceActivity) -> deviceActivity)
            .flatMapSingle(deviceActivity -> this.client.deviceActivityDetail(deviceActivity.deviceId, deviceActivity.activityId).onErrorResumeNext(new ErrorHandlerFunction<>()))
            .observeOn(AndroidSchedulers.mainThread())
            .filter(response -> response.data != null && response.data.videoUrl != null)
            .map(response -> response.data)
            .subscribe(downloadVideoSubject);

        playerPercentSubject
            .withLatestFrom(filteredActivities, (percent, list) -> {
                int index = 0;
                for (DeviceActivity deviceActivity : list) {
                    if (deviceActivity.isSelected) {
                        return new PositionOffset(index, percent);
                    }
                    index++;
                }
                return new PositionOffset(0, 0f);
            })
            .subscribe(timelinePositionOffsetSubject);

        addDisposable(this.scrollToSubject
            .map(positionOffset -> {
                Timber.d("scroll to subject called!!!");
                return positionOffset;
            })
            .withLatestFrom(this.currentIndexSubject, (positionOffset, currentIndex) -> {
                Timber.d("create pair from scroll and index");
                return new Pair<>(currentIndex, positionOffset);
            })
            .subscribe(pair -> {
                PositionOffset scrollToPositionOffset = pair.second;
                Timber.d("change seek position offset to %s %s", scrollToPositionOffset.position, scrollToPositionOffset.offset);
                this.currentIndexSubject.onNext(scrollToPositionOffset.position);
                this.seekSubject.onNext(1f - scrollToPositionOffset.offset);
        }));

        // Each toggle emits the negation of the latest value back into the same subject.
        this.toggleTimelineSubject.withLatestFrom(this.timelineSubject, (trigger, timeline) -> !timeline).subscribe(timelineSubject);
        this.toggleFilterSubject.withLatestFrom(this.filterSubject, (trigger, filter) -> !filter).subscribe(filterSubject);

        // Rebuilds the filter rows on each type change with the matching row marked; the row
        // labelled "Saved" uses the key "Starred".
        this.activityTypeSubject.map(activityType -> {
            List<ActivityFilter> filters = new ArrayList<>();
            filters.add(0, new ActivityFilter("All Activities", "All", activityType.equals("All")));
            filters.add(new ActivityFilter("Movement", "Movement", activityType.equals("Movement")));
            filters.add(new ActivityFilter("No Movement", "No Movement", activityType.equals("No Movement")));
            filters.add(new ActivityFilter("Sound", "Sound", activityType.equals("Sound")));
            filters.add(new ActivityFilter("Saved", "Starred", activityType.equals("Starred")));
            return filters;
        }).subscribe(activityFiltersSubject);

        // combineLatest means a change of device or filter type also re-queries from the last
        // requested date, not only a new date.
        addDisposable(Observable
            .combineLatest(this.beforeDateSubject, repository.currentDeviceId(), activityTypeSubject, (date, deviceId, type) -> new DeviceDateType(deviceId, date, type))
            .subscribeOn(Schedulers.computation())
            .flatMapSingle(deviceDateType -> {
                if (deviceDateType.type == null) {
                    Timber.d("before date query ALL");
                    return this.client.deviceActivity(deviceDateType.deviceId, null, deviceDateType.date.getMillis(), ACTIVITY_LIMIT)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                        .map(response -> new Pair<>(deviceDateType.date, response));
                }
                else if (deviceDateType.type.equals("Starred")) {
                    Timber.d("before date query STARRED");
                    return this.client.savedDeviceActivity(deviceDateType.deviceId, deviceDateType.date.getMillis(), ACTIVITY_LIMIT)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                        .map(response -> new Pair<>(deviceDateType.date, response));
                }
                else {
                    Timber.d("before date query %s", deviceDateType.type);
                    return this.client.deviceActivity(deviceDateType.deviceId, queryFilterForType(deviceDateType.type), deviceDateType.date.getMillis(), ACTIVITY_LIMIT)
                        .onErrorResumeNext(new ErrorHandlerFunction<>())
                        .map(response -> new Pair<>(deviceDateType.date, response));
                }
            })
            .map(pair -> {
                DateTime requestedDate = pair.first;
                com.taldalio.mikucare.services.responses.DeviceActivityResponse response = pair.second;
                // Compares calendar days, so any returned activity created on the requested day
                // counts, whatever its time.
                LocalDate date = new LocalDate(requestedDate);
                boolean hasActivity = false;
                for (DeviceActivity deviceActivity : response.data) {
                    if (new LocalDate(deviceActivity.createdAt).equals(date)) {
                        hasActivity = true;
                        break;
                    }
                }
                // Published as a side effect inside map, before the page is cached.
                hasActivitySubject.onNext(hasActivity);
                return response.data;
            })
            .withLatestFrom(activityTypeSubject, Pair::new)
            .subscribe(pair -> cacheDeviceActivity(pair.second, pair.first)));

        // A new PlayVideo is built when the seek or the video changes. Autoplay is joined from its
        // latest value without triggering a new emission.
        Observable
                .combineLatest(
                        seekSubject.distinctUntilChanged(),
                        videoDetails.distinctUntilChanged(),
                        (seek, da) -> new PlayVideo(da.videoUrl, seek, false))
                .withLatestFrom(autoPlaySubject, (video, autoplay) -> new PlayVideo(video.url, video.position, autoplay))
                .subscribe(playVideoSubject);
        addDisposable(onResumeSubject.subscribe(empty -> {
            if (this.application.peerConnectionClient() != null) {
                this.application.peerConnectionClient().setSpeakerActive(false);
            }
        }));
        addDisposable(onPauseSubject.subscribe(empty -> {
            if (this.application.peerConnectionClient() != null) {
                this.application.peerConnectionClient().setSpeakerActive(true);
            }
        }));
        this.currentDeviceActivity.map(da -> da.isSaved).subscribe(this.isSavedSubject);

        addDisposable(this.playVideoSubject.subscribe(playVideo -> {
            if (this.playVideoLiveData != null) {
                Timber.d("post play video live data");
                this.playVideoLiveData.postValue(playVideo);
            }
        }));

        addDisposable(this.beforeDateSubject.subscribe(dateTime -> {
            if (this.beforeDateLiveData != null) {
                Timber.d("post before date live data");
                this.beforeDateLiveData.postValue(dateTime);
            }
        }));

        // Seeds the date with now unless the before-date LiveData already holds a value. This
        // starts the date query and gives the index lookup its first current date.
        if (this.beforeDateLiveData == null || this.beforeDateLiveData.getValue() == null) {
            Timber.d("BEFORE DATE LIVE DATA IS NULL!!!!");
            this.beforeDateSubject.onNext(new DateTime());
        }
        else {
            Timber.d("BEFORE DATE LIVE DATA EXISTS :)");
        }

        // Needs both a timeline offset and a PlayVideo already emitted;
        // timelinePositionOffsetSubject keeps no value, so a resume before any player progress is
        // dropped.
        this.onResumeSubject
            .withLatestFrom(this.timelinePositionOffsetSubject, this.playVideoSubject, (trigger, positionOffset, playVideo) -> {
                Timber.d("resume set offset to %s", positionOffset.offset);
                return new PlayVideo(playVideo.url, positionOffset.offset, playVideo.autoPlay);
            })
            .subscribe(playVideoSubject);

        this.clickCalendarSubject
            .withLatestFrom(repository.currentDeviceWrapper(), (trigger, wrapper) -> wrapper)
            .filter(wrapper -> wrapper.device != null)
            .map(wrapper -> wrapper.device.realmGet$maxActivityDays())
            .subscribe(showCalendarSubject);
    }

    static class DeviceDateType {
        DeviceDateType(String deviceId, DateTime date, String type) {
            this.deviceId = deviceId;
            this.date = date;
            this.type = type;
        }
        String deviceId;
        DateTime date;
        String type;
    }

    /**
     * Sorts the given list in place newest first, then keeps only items for the current device
     * that pass shouldIncludeActivity, so the returned list stays in that order.
     */
    private List<DeviceActivity> filterByType(List<DeviceActivity> list, String activityType, String deviceId) {
        Timber.d("filter by type: %s, %s", list.size(), activityType);
        Collections.sort(list, Collections.reverseOrder((d1, d2) -> d1.createdAt.compareTo(d2.createdAt)));
        List<DeviceActivity> filteredList = new ArrayList<>();
        for (DeviceActivity da : list) {
            if (da.deviceId.equals(deviceId)) {
                if (this.shouldIncludeActivity(da, activityType)) {
                    filteredList.add(da);
                }
            }
        }
        return filteredList;
    }

    /**
     * Deleted items are always excluded. "alarm" counts as no movement, "Starred" also requires
     * isSaved, and an unrecognized filter key excludes everything.
     */
    private boolean shouldIncludeActivity(DeviceActivity deviceActivity, String activityType) {
        if (deviceActivity.isDeleted) {
            return false;
        }
        if (activityType.equals("All")) {
            return deviceActivity.type.equals("alarm") || deviceActivity.type.equals("NO_MOVEMENT") || deviceActivity.type.equals("SOUND") || deviceActivity.type.equals("MOVEMENT");
        }
        else if (activityType.equals("Starred")) {
            return deviceActivity.isSaved && (deviceActivity.type.equals("alarm") || deviceActivity.type.equals("NO_MOVEMENT") || deviceActivity.type.equals("SOUND") || deviceActivity.type.equals("MOVEMENT"));
        }
        else if (activityType.equals("No Movement")) {
            return deviceActivity.type.equals("alarm") || deviceActivity.type.equals("NO_MOVEMENT");
        }
        else if (activityType.equals("Sound")) {
            return deviceActivity.type.equals("SOUND");
        }
        else if (activityType.equals("Movement")) {
            return deviceActivity.type.equals("MOVEMENT");
        }
        return false;
    }

    @Override
    public void activityClicked(DeviceActivity deviceActivity) {
        switch (deviceActivity.type) {
            case "alarm":
            case "MOVEMENT":
                application.analytics().logEvent("Activity_Row_Movement");
                break;
            case "NO_MOVEMENT":
                application.analytics().logEvent("Activity_Row_NoMovement");
                break;
            case "SOUND":
                application.analytics().logEvent("Activity_Row_Sound");
                break;
        }
        this.clickDeviceActivitySubject.onNext(deviceActivity);
    }

    @Override
    public void upgradeClicked() {
        upgradeClickedSubject.onNext(true);
    }

    @Override
    public void filterClicked(String filter) {
        this.activityTypeSubject.onNext(filter);
        this.filterSubject.onNext(false);
    }

    private static class DeviceActivityType {
        final DeviceActivity deviceActivity;
        final String activityType;
        DeviceActivityType(DeviceActivity deviceActivity, String activityType) {
            this.deviceActivity = deviceActivity;
            this.activityType = activityType;
        }
    }

    private static class DeviceActivityResponse {
        final boolean success;
        final DeviceActivity deviceActivity;
        DeviceActivityResponse(boolean success, DeviceActivity deviceActivity) {
            this.success = success;
            this.deviceActivity = deviceActivity;
        }
    }

    /**
     * Maps a filter key to the client's query value. "All", null and unknown keys give null, which
     * the callers pass as no type filter.
     */
    private String queryFilterForType(@Nullable String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "Starred": return "saved";
            case "Movement": return "MOVEMENT";
            case "Sound": return "SOUND";
            case "No Movement": return "NO_MOVEMENT";
            default: return null;
        }
    }

    /**
     * Paging bound for the next-page query: device, the oldest createdAt in millis, its id and the
     * filter type.
     */
    private static class LastDeviceActivity {
        final String deviceId;
        final long timestamp;
        final String beforeId;
        final String type;
        LastDeviceActivity(String deviceId, long timestamp, String beforeId, String type) {
            this.deviceId = deviceId;
            this.timestamp = timestamp;
            this.beforeId = beforeId;
            this.type = type;
        }
    }

    private static class FilteredActivity {
        final List<DeviceActivity> deviceActivity;
        final String activityType;
        final String deviceId;
        FilteredActivity(List<DeviceActivity> deviceActivity, String activityType, String deviceId) {
            this.deviceActivity = deviceActivity;
            this.activityType = activityType;
            this.deviceId = deviceId;
        }
    }

    /**
     * Selects the repository cache stream for a filter key; null, "All" and unknown keys use the
     * all-activity cache.
     */
    private Observable<List<DeviceActivity>> cachedDeviceActivity(String activityType) {
        Timber.d("------- cached device activity: %s", activityType);
        if (activityType == null) {
            return repository.allDeviceActivity();
        }
        switch (activityType) {
            case "Starred": return repository.starredDeviceActivity();
            case "Movement": return repository.movementDeviceActivity();
            case "Sound": return repository.soundDeviceActivity();
            case "No Movement": return repository.noMovementDeviceActivity();
            default: return repository.allDeviceActivity();
        }
    }

    /**
     * Writes a list into the repository cache for a filter key, using the same key mapping as
     * cachedDeviceActivity so reads and writes meet.
     */
    private void cacheDeviceActivity(String activityType, List<DeviceActivity> deviceActivities) {
        Timber.d("------- cache device activity: %s", activityType);
        if (activityType == null) {
            repository.allDeviceActivity(deviceActivities);
            return;
        }
        switch (activityType) {
            case "Starred": repository.starredDeviceActivity(deviceActivities); break;
            case "Movement": repository.movementDeviceActivity(deviceActivities); break;
            case "Sound": repository.soundDeviceActivity(deviceActivities); break;
            case "No Movement": repository.noMovementDeviceActivity(deviceActivities); break;
            default: repository.allDeviceActivity(deviceActivities); break;
        }
    }

    /**
     * Same key mapping, but calls the refresh variants; only pull to refresh uses it.
     */
    private void refreshDeviceActivity(String activityType, List<DeviceActivity> deviceActivities) {
        if (activityType == null) {
            repository.refreshAllDeviceActivity(deviceActivities);
            return;
        }
        switch (activityType) {
            case "Starred": repository.refreshStarredDeviceActivity(deviceActivities); break;
            case "Movement": repository.refreshMovementDeviceActivity(deviceActivities); break;
            case "Sound": repository.refreshSoundDeviceActivity(deviceActivities); break;
            case "No Movement": repository.refreshNoMovementDeviceActivity(deviceActivities); break;
            default: repository.refreshAllDeviceActivity(deviceActivities); break;
        }
    }

    public static class Factory implements ViewModelProvider.Factory {

        private final MikuApplication application;

        public Factory(MikuApplication application) {
            this.application = application;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Builds an ActivityViewModel whatever class is requested and casts it unchecked to T.
            return (T) new ActivityViewModel(this.application);
        }
    }

}
