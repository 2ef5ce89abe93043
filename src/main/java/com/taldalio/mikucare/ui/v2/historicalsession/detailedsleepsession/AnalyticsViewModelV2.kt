/*
 * Turns one recorded sleep session into chart data for a detailed analytics screen. The
 * constructor loads the session, then requests per-minute analytics and daily summaries for the
 * session's start and end days. It zips the two loads, and filterAnalytics bins them into
 * AnalyticsPoint lists for the chosen type, temperature unit and time window; generateChartData
 * turns those points into stacked bar sets. Two clocks set the window: time, which setDate or the
 * end of a drag commits, and bufferedTime, which follows a drag through the repository. The
 * current value, state and flags are looked up in the latest filtered points for whichever clock
 * emitted last, and the view reads everything through the Observable getters.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.app.Activity
import android.content.Context

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.model.GradientColor
import com.taldalio.mikucare.MikuApplication
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.Conversions
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.models.Analytics
import com.taldalio.mikucare.models.DeviceActivity
import com.taldalio.mikucare.viewmodels.MikuViewModel
import com.taldalio.mikucare.viewmodels.data.AnalyticsDay
import com.taldalio.mikucare.viewmodels.data.SummaryDay
import com.taldalio.mikucare.viewmodels.data.TimeRange

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.Collections
import java.util.LinkedList

import kotlin.collections.ArrayList

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import timber.log.Timber

/**
 * viewActivity is captured by the chart pipeline and used to resolve colors every time chart data
 * is rebuilt. device_Id and sessionId select the session, and device_Id also selects the device
 * whose analytics and summaries are requested.
 */
class AnalyticsViewModelV2(
    application: MikuApplication?,
    viewActivity: Activity,
    device_Id: String,
    sessionId: Int
) : MikuViewModel(application) {

    /**
     * Output of filterAnalytics: points sorted by time, the value-axis bounds for the type,
     * barWidth as the minutes each point covers (it can be fractional), and startDate as the
     * midnight that all x positions and point indexes count from.
     */
    class FilteredAnalytics(
        val points: List<AnalyticsPoint>,
        val type: Int,
        val range: TimeRange,
        val minValue: Double,
        val maxValue: Double,
        val barWidth: Float,
        val startDate: DateTime
    )

    /**
     * combinedData holds the stacked value bars, barData the full-height state bars and
     * eventBarData the thin alert bars. xRange is the window length in minutes, and minValue and
     * maxValue are the axis bounds truncated to Int.
     */
    class ChartData(
        val minValue: Int,
        val maxValue: Int,
        val range: TimeRange,
        val startDate: DateTime,
        val combinedData: BarData,
        val barData: BarData,
        val xRange: Float,
        val eventBarData: BarData
    )

    /**
     * Pairs the summary days with the analytics days loaded for the same date keys, in the same
     * order, so filterAnalytics can index both lists by day number.
     */
    class SummaryAndAnalytics(
        val summaries: List<SummaryDay>,
        val analytics: List<AnalyticsDay>
    )

    /**
     * Emitted whenever either the analytics type or the temperature unit changes, once both have a
     * value.
     */
    class AnalyticsTypeAndTemperatureUnit(
        val analyticsType: Int,
        val isUsingCelsius: Boolean
    )

    /**
     * Snapshot for the header, emitted only after the type, state, alert, music and talk streams
     * have each produced at least one value.
     */
    class AnalyticsTypeStateAlert(
        val analyticsType: Int,
        val analyticsState: String?,
        val hasAlert: Boolean,
        val hasMusic: Boolean,
        val hasTalk: Boolean
    )

    /**
     * One bar. time is the first minute it covers, and states holds the raw state of every minute
     * merged into it. hasAlert is set from NO_MOVEMENT activity in those minutes, not from any
     * alert field of the readings.
     */
    class AnalyticsPoint(
        val time: DateTime,
        val value: Double,
        val states: List<String>,
        val type: Int,
        val hasAlert: Boolean,
        val hasMusic: Boolean,
        val hasTalk: Boolean
    )

    /**
     * Window centre that follows a drag. It is fed from repository.bufferedAnalyticsTime() at the
     * end of init, and the chartMoved pipeline writes clamped times back to the repository.
     */
    private val bufferedTime = BehaviorSubject.create<DateTime>()
    /**
     * Committed centre time, set by setDate and at the end of a drag; it is forwarded unchanged
     * into time.
     */
    private val dateSubject = BehaviorSubject.create<DateTime>()
    /**
     * Starts at HOUR_4; setTimeSpan moves it one constant at a time through TimeSpan's declaration
     * order.
     */
    private val timeSpan = BehaviorSubject.createDefault<TimeSpan>(TimeSpan.HOUR_4)
    private val time = BehaviorSubject.create<DateTime>()
    private val analyticsType = BehaviorSubject.createDefault<Int>(ANALYTICS_TYPE_BREATHING)
    /**
     * Recomputed when the loaded data, the type, the unit or the committed timeRange change;
     * bufferedTime alone never refilters.
     */
    private val filteredAnalytics = BehaviorSubject.create<FilteredAnalytics>()
    /**
     * Written by two pipelines, one keyed on bufferedTime and one on timeRange, so it holds the
     * value for whichever clock changed last. currentState and the three flag subjects below
     * follow the same pattern.
     */
    private val currentValue = BehaviorSubject.create<Double>()
    private val currentState = BehaviorSubject.create<String>()
    private val bufferedTimeRange = BehaviorSubject.create<TimeRange>()
    private val timeRange = BehaviorSubject.create<TimeRange>()
    /**
     * Carries minute offsets from gestureStartDate; as a PublishSubject it keeps no last value for
     * late subscribers.
     */
    private val chartMoved = PublishSubject.create<Long>()
    private val showError = BehaviorSubject.create<String>()
    private val analyticsTypeAndTemperatureUnit = BehaviorSubject.create<AnalyticsTypeAndTemperatureUnit>()
    private val chartData = BehaviorSubject.create<ChartData>()
    private val chartGestureEnd = PublishSubject.create<Boolean>()
    private val chartGestureStart = PublishSubject.create<Boolean>()
    /**
     * chartData's startDate captured when a gesture begins, so every offset in one drag is
     * measured from the same origin.
     */
    private val gestureStartDate = BehaviorSubject.create<DateTime>()
    /**
     * True between chartGestureStart and chartGestureEnd; while it is true, chartData is not
     * rebuilt.
     */
    private val isMoving = BehaviorSubject.createDefault<Boolean>(false)
    private val analyticsTypeStateAlertSubject = BehaviorSubject.create<AnalyticsTypeStateAlert>()
    private val currentAlert = BehaviorSubject.create<Boolean>()
    private val currentTalk = BehaviorSubject.create<Boolean>()
    private val currentMusic = BehaviorSubject.create<Boolean>()
    private val showAwaySubject = BehaviorSubject.create<Boolean>()
    private val showLightLevelSubject = BehaviorSubject.create<Boolean>()
    private val showSoundLevelSubject = BehaviorSubject.create<Boolean>()
    /**
     * Starts as false and only changes once a current device wrapper with a non-null device
     * arrives.
     */
    private val noAccessSubject = BehaviorSubject.createDefault<Boolean>(false)

    val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    private val _dataModel = BehaviorSubject.create<LoadedValue<DetailedSleepSession, MikuViewModel.Error>>()
    val dataModel: Observable<LoadedValue<DetailedSleepSession, MikuViewModel.Error>> = _dataModel

    init {
        val tz = DateTimeZone.getDefault().id

        // Loads the session itself; the analytics and summary loads below all hang off the session
        // this emits.
        val detailedSleepObs = apiGatewayClient.detailedSleepSession(device_Id, sessionId)
            .onErrorResumeNext(ErrorHandlerFunction())

        // The date is set before the session is published, so time already has the session start
        // when the _dataModel chains run.
        addDisposable(detailedSleepObs.subscribe {
            setDate(it.startTime())
            _dataModel.onNext(LoadedValue.SUCCESS(value = it))
        })

        val useCelsiusSubject = BehaviorSubject.create<Boolean>()
        repository.isUsingCelsius().subscribe(useCelsiusSubject)

        val currentAnalytics = BehaviorSubject.create<List<AnalyticsDay>>()
        val currentSummaries = BehaviorSubject.create<List<SummaryDay>>()

        val summaryAndAnalytics = BehaviorSubject.create<SummaryAndAnalytics>()

        // Every value this class pushes into _dataModel is a SUCCESS, which is what the cast here
        // and in the chains below relies on.
        val dateChangeObs = _dataModel
            .map { (it as LoadedValue.SUCCESS).value }
            .map { it.startTime() }

        addDisposable(dateChangeObs.subscribe { it?.let { setDate(it) } })

        // Days covered by the session, formatted as day keys
        val analyticsLoadDeps = _dataModel
            .map { (it as LoadedValue.SUCCESS).value }
            .map { session ->
                val dayFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
                // A session from 22:00 to 06:00 the next day gives two keys, one per day; a
                // session inside a single day gives one. Only the start and end days are
                // requested.
                listOf(session.startTime(), session.endTime()).map { dayFormat.print(it) }.distinct()
            }

        // One request per date key; Single.zip waits for all of them and returns the days in the
        // same order as the keys. flatMapSingle starts a new batch for each session emitted.
        val analyticsResult = analyticsLoadDeps
            .flatMapSingle { dates ->
                dates.map { date ->
                    client.deviceAnalytics(device_Id, date, tz)
                        .onErrorResumeNext(ErrorHandlerFunction())
                        .map(ResponseToAnalyticsDay(date, this@AnalyticsViewModelV2)) }
                    .let { Single.zip(it) { results -> results.map { day -> day as AnalyticsDay } } }
            }
        addDisposable(analyticsResult.subscribe { currentAnalytics.onNext(it) })

        val analyticsSummaryLoadDeps = _dataModel
            .map { (it as LoadedValue.SUCCESS).value }
            .map { session ->
                val dayFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
                listOf(session.startTime(), session.endTime()).map { dayFormat.print(it) }.distinct()
            }

        // Same date keys and the same zip ordering as the analytics load, which keeps the summary
        // list aligned day by day with the analytics list.
        val analyticsSummaryResult = analyticsSummaryLoadDeps
            .flatMapSingle { dates ->
                dates.map { date ->
                    client.deviceAnalyticsSummary(device_Id, date)
                        .onErrorResumeNext(ErrorHandlerFunction())
                        .map(SummaryDayFromResponse(date, this@AnalyticsViewModelV2)) }
                    .let { Single.zip(it) { results -> results.map { day -> day as SummaryDay } } }
            }
        addDisposable(analyticsSummaryResult.subscribe {
            currentSummaries.onNext(it)
        })

        // Window around the dragged centre, recomputed on every drag step or zoom change.
        Observable.combineLatest(bufferedTime, timeSpan) { time, timespan: TimeSpan ->
            return@combineLatest timeRange(time, timespan.minutesNum)
        }.subscribe(bufferedTimeRange)

        // Window around the committed centre; filteredAnalytics and chartData depend on this one,
        // not on the buffered window.
        Observable.combineLatest(time, timeSpan) { time, timespan: TimeSpan ->
            return@combineLatest timeRange(time, timespan.minutesNum)
        }.subscribe(timeRange)

        // During a drag only bufferedTime changes, so this chain keeps the readout following the
        // finger while the chart itself stays unchanged.
        Observable.combineLatest(filteredAnalytics, bufferedTime) { analytics, time ->
            return@combineLatest currentValue(analytics, time)
        }.subscribe(currentValue)

        Observable.combineLatest(filteredAnalytics, timeRange) { analytics, timeRange ->
            return@combineLatest currentValue(analytics, timeRange.currentTime)
        }.subscribe(currentValue)

        // State, alert, talk and music are each computed twice, for the buffered and for the
        // committed clock, in the same way as currentValue.
        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime) { analytics, time ->
            return@combineLatest currentState(analytics, time)
        }.subscribe { currentState.onNext(it) })

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange) { analytics, timeRange ->
            return@combineLatest currentState(analytics, timeRange.currentTime)
        }.subscribe { currentState.onNext(it) })

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime) { analytics, time ->
            return@combineLatest currentAlert(analytics, time)
        }.subscribe {
            currentAlert.onNext(it)
        })

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange) { analytics, timeRange ->
            return@combineLatest currentAlert(analytics, timeRange.currentTime)
        }.subscribe {
            currentAlert.onNext(it)
        })

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime) { analytics, time ->
            return@combineLatest currentTalk(analytics, time)
        }.subscribe {
            currentTalk.onNext(it)
        })

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange) { analytics, timeRange ->
            return@combineLatest currentTalk(analytics, timeRange.currentTime)
        }.subscribe {
            currentTalk.onNext(it)
        })

        addDisposable(Observable.combineLatest(filteredAnalytics, bufferedTime) { analytics, time ->
            return@combineLatest currentMusic(analytics, time)
        }.subscribe {
            currentMusic.onNext(it)
        })

        addDisposable(Observable.combineLatest(filteredAnalytics, timeRange) { analytics, timeRange ->
            return@combineLatest currentMusic(analytics, timeRange.currentTime)
        }.subscribe {
            currentMusic.onNext(it)
        })

        // zip pairs the n-th summary list with the n-th analytics list, so each pair comes from
        // the same session load even if the two requests finish in different orders.
        Observable.zip(currentSummaries, currentAnalytics) { summary, analytics ->
            return@zip SummaryAndAnalytics(summary, analytics)
        }.subscribe(summaryAndAnalytics)

        // Nothing is emitted until data is loaded, the unit is known and time has a value, because
        // combineLatest needs all four inputs.
        Observable.combineLatest(summaryAndAnalytics, analyticsType, useCelsiusSubject, timeRange) { data, type: Int, useCelsius: Boolean, range: TimeRange ->
            return@combineLatest filterAnalytics(data, type, useCelsius, range)
        }.subscribe(filteredAnalytics)

        // withLatestFrom drops the gesture if chartData has not emitted yet. gestureStartDate then
        // stays empty, and chartMoved events are dropped until it has a value.
        chartGestureStart
            .withLatestFrom(chartData) { _, currentChartData ->
                return@withLatestFrom currentChartData.startDate
            }
            .subscribe(gestureStartDate)

        // Subscribed after gestureStartDate, so the start date is captured before isMoving turns
        // true.
        chartGestureStart
            .map { true }
            .subscribe(isMoving)

        // Each drag event holds the chart's x value at the middle of the visible window, which is
        // minutes from the chart's start date, so it is added to that start date.
        addDisposable(chartMoved
            .withLatestFrom(gestureStartDate) { translation: Long, startDate: DateTime ->
                return@withLatestFrom startDate.plusMinutes(translation.toInt())
            }
            .map {
                // Constrain to be between the start and the end of the session
                val dataModel = _dataModel.value as? LoadedValue.SUCCESS
                // Clamps the dragged centre to the session. For a session from 21:00 to 06:30, a
                // drag reaching 07:10 gives 06:30, and one reaching 20:40 gives 21:00.
                val endTime = dataModel?.value?.endTime()
                if (it.isAfter(endTime)) return@map endTime

                val startTime = dataModel?.value?.startTime()
                if (it.isBefore(startTime)) return@map startTime

                return@map it
            }
            .subscribe { repository.bufferedAnalyticsTime(it) })

        // Commits the last dragged time as the new centre. This subscription is made before the
        // isMoving one below, so time and filteredAnalytics update while isMoving is still true,
        // and the rebuild runs when isMoving then turns false.
        addDisposable(chartGestureEnd
            .withLatestFrom(bufferedTime) { _, time ->
                return@withLatestFrom time
            }
            .subscribe { dateSubject.onNext(it) })

        chartGestureEnd
            .map { false }
            .subscribe(isMoving)

        // time only ever mirrors dateSubject, so setDate and gesture end are the only ways to move
        // the committed centre.
        dateSubject.subscribe(time)

        Observable.combineLatest(analyticsType, useCelsiusSubject) { type, isUsingCelsius: Boolean ->
            return@combineLatest AnalyticsTypeAndTemperatureUnit(type, isUsingCelsius)
        }.subscribe(analyticsTypeAndTemperatureUnit)

        // Chart data is rebuilt from the latest filtered points whenever they change while no
        // gesture is running, or when a gesture ends. withLatestFrom means nothing is built until
        // showAway has delivered a value.
        Observable.combineLatest(filteredAnalytics, isMoving) { filteredData, isMoving ->
            return@combineLatest Pair(filteredData, isMoving)
        }
            .filter { pair -> !pair.second }
            .map { pair -> pair.first }
            .withLatestFrom(showAwaySubject) { analyticsData: FilteredAnalytics, showAway ->
                return@withLatestFrom generateChartData(analyticsData, viewActivity, showAway)
            }
            .subscribe(chartData)

        // The Timber line logs only the music flag; the full snapshot goes to
        // analyticsTypeStateAlertSubject.
        addDisposable(Observable.combineLatest(analyticsType, currentState, currentAlert, currentMusic, currentTalk) { type, state, alert, music, talk ->
            return@combineLatest AnalyticsTypeStateAlert(type, state, alert, music, talk)
        }.subscribe {
            Timber.d("dispatch get current music: %s", it.hasMusic)
            analyticsTypeStateAlertSubject.onNext(it)
        })

        // This subscription is what brings the repository's dragged time back into bufferedTime.
        repository.bufferedAnalyticsTime().subscribe(bufferedTime)
        repository.currentDevice().map { it.analyticsShowAway }.subscribe(showAwaySubject)
        repository.currentDevice().map { it.ambientLightLevel }.subscribe(showLightLevelSubject)
        repository.currentDevice().map { it.ambientSoundLevel }.subscribe(showSoundLevelSubject)

        // The device is read on the main thread; wrappers without a device are skipped and leave
        // noAccess unchanged.
        addDisposable(repository.currentDeviceWrapper()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it.device != null }
            .map { it.device }
            .subscribe {
                if (it.deviceAccess != null) {
                    // Both "live" and "none" count as no access; any other value, or a null
                    // deviceAccess, clears the flag.
                    if (it.deviceAccess == "live") {
                        noAccessSubject.onNext(true)
                    } else if (it.deviceAccess == "none") {
                        noAccessSubject.onNext(true)
                    } else {
                        noAccessSubject.onNext(false)
                    }
                } else {
                    noAccessSubject.onNext(false)
                }
            })
    }

    /**
     * Moves the committed centre; time, timeRange and then filteredAnalytics and chartData follow.
     */
    fun setDate(date: DateTime) {
        dateSubject.onNext(date)
    }

    /**
     * zoomOut moves to the next TimeSpan constant and otherwise to the previous one. A step past
     * either end of the enum is ignored, so repeated calls at a limit do nothing.
     */
    fun setTimeSpan(zoomOut: Boolean) {
        val current = timeSpan.value
        if (current != null) {
            var target = TimeSpan.values().indexOf(current)
            if (zoomOut) {
                target += 1
            } else {
                target -= 1
            }
            if (target >= 0 && target < TimeSpan.values().size) {
                timeSpan.onNext(TimeSpan.values()[target])
            }
        }
    }

    /**
     * Expected to be one of the ANALYTICS_TYPE constants; any other value leaves the points at
     * zero and gets the 99999/-1 bounds in filterAnalytics.
     */
    fun setAnalyticsType(analyticsType: Int) {
        this.analyticsType.onNext(analyticsType)
    }

    /**
     * dx is taken as minutes from the chart start date captured at gesture start, not as a delta
     * from the previous call.
     */
    fun translateChart(dx: Long) {
        chartMoved.onNext(dx)
    }

    /**
     * Must follow chartGestureStart; the buffered time at this moment becomes the committed
     * centre.
     */
    fun chartGestureEnd() {
        chartGestureEnd.onNext(true)
    }

    /**
     * Call before translateChart so gestureStartDate holds the origin the offsets are added to.
     */
    fun chartGestureStart() {
        chartGestureStart.onNext(true)
    }

    fun timeSpan(): Observable<TimeSpan> {
        return timeSpan
    }

    fun time(): Observable<DateTime> {
        return time
    }

    fun analyticsTypeAndTemperatureUnit(): Observable<AnalyticsTypeAndTemperatureUnit> {
        return analyticsTypeAndTemperatureUnit
    }

    fun currentValue(): Observable<Double> {
        return currentValue
    }

    fun bufferedTimeRange(): Observable<TimeRange> {
        return bufferedTimeRange
    }

    fun timeRange(): Observable<TimeRange> {
        return timeRange
    }

    /**
     * Only this getter switches to the main thread; the other getters hand out their subjects
     * directly, on whatever thread last emitted into them.
     */
    fun showError(): Observable<String> {
        return showError.observeOn(AndroidSchedulers.mainThread())
    }

    fun chartData(): Observable<ChartData> {
        return chartData
    }

    fun analyticsTypeStateAlert(): Observable<AnalyticsTypeStateAlert> {
        return analyticsTypeStateAlertSubject
    }

    fun showAway(): Observable<Boolean> {
        return showAwaySubject
    }

    fun showLightLevel(): Observable<Boolean> {
        return showLightLevelSubject
    }

    fun showSoundLevel(): Observable<Boolean> {
        return showSoundLevelSubject
    }

    /**
     * The flag starts as false, so observers always get a value, even before the current device is
     * known.
     */
    fun noAccess(): Observable<Boolean> {
        return noAccessSubject
    }

    /**
     * Builds one per-minute list of readings and one per-minute list of NO_MOVEMENT marks per day,
     * then emits one point per minute or averages blocks of minutes when the window is wide. Every
     * x position and index counts from the first loaded day's midnight.
     */
    private fun filterAnalytics(summaryAndAnalytics: SummaryAndAnalytics, analyticsType: Int, isUsingCelsius: Boolean, timeRange: TimeRange): FilteredAnalytics {
        Timber.d("filter analytics for time: %s", timeRange.currentTime)
        val summaries = summaryAndAnalytics.summaries
        val value = summaryAndAnalytics.analytics

        // Every point index and every x value is counted in minutes from the first loaded day's
        // midnight, where the points start, so currentIndex and generateChartData must use the
        // same origin.
        val currentDayStart = (value.firstOrNull()?.day ?: timeRange.currentTime).withTimeAtStartOfDay()

        // One list per summary day; entry i stands for minute i of that day and is either a
        // NO_MOVEMENT activity or a placeholder.
        val sleepSessions = ArrayList<List<DeviceActivity>>()
        val allAnalytics = ArrayList<List<Analytics>>()

        // Extract the sleep state information
        for (summary in summaries) {
            // A day runs from local midnight to the next midnight, normally 1440 minutes, but 1380
            // or 1500 on a day when the clock shifts.
            val firstDayStart = summary.day.withTimeAtStartOfDay()
            val firstDayEnd = summary.day.plusDays(1).withTimeAtStartOfDay()

            val cleaned = ArrayList<DeviceActivity>()
            val activities = summary.activities
            // Sorts the summary's own activities list in place, so the SummaryDay passed in is
            // changed too.
            Collections.sort(activities) { analytics, analytics2 -> analytics.createdAt.compareTo(analytics2.createdAt) }

            // Minute of the last activity kept, used to drop a second NO_MOVEMENT in the same
            // minute.
            var previousIndex : Int? = null
            var index = 0
            for (activity in summary.activities) {
                // Only NO_MOVEMENT activities inside the day are kept; every other type becomes a
                // placeholder minute.
                if ((activity.createdAt.isEqual(firstDayStart) || activity.createdAt.isAfter(firstDayStart)) &&
                    activity.createdAt.isBefore(firstDayEnd) &&
                    activity.type == "NO_MOVEMENT") {
                    // For an activity at 00:03:40 this gives 3: minutes 0, 1 and 2 get
                    // placeholders, the activity fills slot 3, and index moves on to 4.
                    val currentIndex = Minutes.minutesBetween(firstDayStart, activity.createdAt).minutes
                    while (index < currentIndex) {
                        val noData = DeviceActivity(firstDayStart.plusMinutes(index))
                        cleaned.add(noData)
                        index++
                    }

                    // Sorting above puts activities of the same minute next to each other, so
                    // comparing only with the previous kept minute is enough to drop duplicates.
                    if (previousIndex == null || previousIndex != currentIndex) {
                        cleaned.add(activity)
                        previousIndex = currentIndex

                        index++
                    }
                }
            }

            // Pads to the day's full length so this list has the same size as the matching
            // analytics list.
            while (index < Minutes.minutesBetween(firstDayStart, firstDayEnd).minutes) {
                val noData = DeviceActivity(firstDayStart.plusMinutes(index))
                cleaned.add(noData)
                index++
            }

            Collections.sort(cleaned, Comparator { analytics: DeviceActivity, analytics2: DeviceActivity ->
                return@Comparator analytics.createdAt.compareTo(analytics2.createdAt) })
            sleepSessions.add(cleaned)
        }

        // Extract the analytics data information
        for (analyticsDay in value) {
            // Same minute grid as the sleep loop, so for each day the two lists have equal length
            // and slot i refers to the same minute in both.
            val firstDayStart = analyticsDay.day.withTimeAtStartOfDay()
            val firstDayEnd = analyticsDay.day.plusDays(1).withTimeAtStartOfDay()

            var cleaned = ArrayList<Analytics>()
            var index = 0
            // Readings are placed at their minute offset with empty Analytics placeholders in the
            // gaps. This assumes the readings arrive in time order, because the index only moves
            // forward. A second reading in the same minute is dropped, so the list stays
            // index-aligned with the per-minute activity list.
            for (analytics in analyticsDay.analytics) {
                if ((analytics.time.isEqual(firstDayStart) || analytics.time.isAfter(firstDayStart)) &&
                    analytics.time.isBefore(firstDayEnd))
                {
                    val currentIndex = Minutes.minutesBetween(firstDayStart, analytics.time).minutes
                    while (index < currentIndex) {
                        val noData = Analytics(firstDayStart.plusMinutes(index))
                        cleaned.add(noData)
                        index++
                    }
                    // After the gap fill index equals currentIndex, unless this minute already
                    // holds a reading, in which case the reading is skipped.
                    if (currentIndex >= index) {
                        cleaned.add(analytics)
                        index++
                    }
                }
            }

            while (index < Minutes.minutesBetween(firstDayStart, firstDayEnd).minutes) {
                val noData = Analytics(firstDayStart.plusMinutes(index))
                cleaned.add(noData)
                index++
            }

            Collections.sort(cleaned, Comparator { analytics: Analytics, analytics2: Analytics ->
                return@Comparator analytics.time.compareTo(analytics2.time) })
            // allAnalytics[d] and sleepSessions[d] come from date keys in the same order, so the
            // loops below can read both with one day index.
            allAnalytics.add(cleaned)
        }

        // Minutes covered by each data point for the current time range
        val rangeAverage = when {
            // About 30 points span the window. A 240-minute span gives 8.0 and 8 minutes per
            // point; 100 minutes gives 3.33, rounded up to 4, while barWidth keeps 3.33; any span
            // under 30 gives 1.
            timeRange.span >= 30 -> timeRange.span / 30.0f
            else -> 1.0f
        }
        // Number of minutes merged into each data point
        val average = Math.ceil(rangeAverage.toDouble()).toInt()

        val points = ArrayList<AnalyticsPoint>()

        // One point per minute: the value is the raw field for the type, and states holds that one
        // minute's state.
        if (average <= 1) {
            for (dayNum in allAnalytics.indices) {
                val aDay = allAnalytics[dayNum]
                val aDaySleep = sleepSessions[dayNum]
                for (itemNum in aDay.indices) {
                    val analytics = aDay[itemNum]
                    // Same minute as the reading, because both day lists share the same minute
                    // grid.
                    val activity = aDaySleep[itemNum]

                    var value = 0.0
                    var hasAlert = false
                    var hasTalk = false
                    var hasMusic = false

                    val states = ArrayList<String>()
                    states.add(analytics.state)

                    // Temperature readings are in Celsius and are converted only when Fahrenheit
                    // is selected.
                    when (analyticsType) {
                        ANALYTICS_TYPE_BREATHING -> {
                            value = analytics.bpm
                        }
                        ANALYTICS_TYPE_TEMPERATURE -> {
                            value = when {
                                isUsingCelsius -> analytics.temp
                                else -> Conversions.celsiusToFahrenheit(analytics.temp)
                            }
                        }
                        ANALYTICS_TYPE_HUMIDITY -> {
                            value = analytics.humid
                        }
                        ANALYTICS_TYPE_LIGHT_LEVEL -> {
                            value = analytics.pctLux.toDouble()
                        }
                        ANALYTICS_TYPE_SOUND -> {
                            value = analytics.avgSound
                            hasMusic = analytics.soundState == Analytics.SOUND_STATE_FILE_PLAYBACK
                            hasTalk = analytics.soundState == Analytics.SOUND_STATE_TWO_WAY_TALK
                        }
                    }

                    // This NO_MOVEMENT mark becomes the point's hasAlert flag.
                    val isNoMovement = activity.type == "NO_MOVEMENT"
                    points.add(AnalyticsPoint(analytics.time, value, states, analyticsType, isNoMovement, hasMusic, hasTalk))
                }
            }
        } else {
            // Averages blocks of `average` consecutive minutes per day; a block never crosses
            // midnight.
            for (dayNum in allAnalytics.indices) {
                val aDay = allAnalytics[dayNum]
                val aDaySleep = sleepSessions[dayNum]

                var index = 0
                val dayPartitions : LinkedList<List<Analytics>> = LinkedList()
                val daySleepPartitions : LinkedList<List<DeviceActivity>> = LinkedList()

                // A 1440-minute day with average 8 gives 180 blocks. With average 7 it gives 205
                // blocks of 7 and a last block of 5, because subList stops at the list end.
                while (index < aDay.size) {
                    dayPartitions.add(aDay.subList(index, Math.min(index + average, aDay.size)))
                    daySleepPartitions.add(aDaySleep.subList(index, Math.min(index + average, aDaySleep.size)))
                    index += average
                }

                for (itemNum in dayPartitions.indices) {
                    val aDayPartition = dayPartitions[itemNum]
                    val aDaySleepPartition = daySleepPartitions[itemNum]

                    if (aDayPartition.isNotEmpty()) {
                        // The block's first minute gives the point its time.
                        val analytics = aDayPartition[0]

                        var totalValues = 0.0
                        var numPoints = 0

                        // Keeps every minute's state, so currentState and the chart can vote on
                        // the block later.
                        val states = ArrayList<String>()

                        var containsAlert = false
                        var containsTalk = false
                        var containsMusic = false

                        for (timeItem in aDayPartition) {
                            states.add(timeItem.state)
                            when (analyticsType) {
                                ANALYTICS_TYPE_BREATHING -> {
                                    // Breathing averages only minutes whose state is "breathing",
                                    // so placeholders and movement minutes do not pull the average
                                    // down.
                                    if (timeItem.state == "breathing") {
                                        totalValues += timeItem.bpm
                                        numPoints++
                                    }
                                }
                                ANALYTICS_TYPE_TEMPERATURE -> {
                                    if (timeItem.state != "no_data") {
                                        totalValues += when {
                                            isUsingCelsius -> timeItem.temp
                                            else -> Conversions.celsiusToFahrenheit(timeItem.temp)
                                        }
                                        numPoints++
                                    }
                                }
                                // For humidity, light and sound every minute's field is added,
                                // placeholders included, but only minutes not in the "no_data"
                                // state are counted.
                                ANALYTICS_TYPE_HUMIDITY -> {
                                    totalValues += timeItem.humid
                                    if (timeItem.state != "no_data") {
                                        numPoints++
                                    }
                                }
                                ANALYTICS_TYPE_LIGHT_LEVEL -> {
                                    totalValues += timeItem.pctLux
                                    if (timeItem.state != "no_data") {
                                        numPoints++
                                    }
                                }
                                ANALYTICS_TYPE_SOUND -> {
                                    totalValues += timeItem.avgSound
                                    if (timeItem.soundState == Analytics.SOUND_STATE_FILE_PLAYBACK) {
                                        containsMusic = true
                                    }
                                    if (timeItem.soundState == Analytics.SOUND_STATE_TWO_WAY_TALK) {
                                        containsTalk = true
                                    }
                                    if (timeItem.state != "no_data") {
                                        numPoints++
                                    }
                                }
                            }
                        }

                        // max(1, …) avoids dividing by zero. Five breathing minutes at 30, 32, 31,
                        // 29 and 33 bpm give 155 / 5 = 31.0; a block with none gives 0.0.
                        val avg = totalValues / Math.max(1, numPoints)

                        var containsMovement = false
                        // The block is flagged as soon as any of its minutes holds a NO_MOVEMENT
                        // activity.
                        for (activity in aDaySleepPartition) {
                            if (activity.type == "NO_MOVEMENT") {
                                containsMovement = true
                                break
                            }
                        }

                        points.add(AnalyticsPoint(analytics.time, avg, states, analyticsType, containsMovement, containsMusic, containsTalk))
                    }
                }
            }
        }

        var minValue: Double
        val maxValue: Double

        // Fixed value-axis bounds per type; they do not depend on the data. generateChartData
        // fills each bar up to maxValue.
        when (analyticsType) {
            ANALYTICS_TYPE_BREATHING -> {
                minValue = 10.0
                maxValue = 60.0
            }
            ANALYTICS_TYPE_TEMPERATURE -> {
                if (isUsingCelsius) {
                    minValue = 5.0
                    maxValue = 38.0
                } else {
                    minValue = 45.0
                    maxValue = 100.0
                }
            }
            ANALYTICS_TYPE_HUMIDITY, ANALYTICS_TYPE_LIGHT_LEVEL -> {
                minValue = 0.0
                maxValue = 100.0
            }
            ANALYTICS_TYPE_SOUND -> {
                minValue = 0.0
                maxValue = 60.0
            }
            else -> {
                // Inverted bounds for an unknown type.
                minValue = 99999.0
                maxValue = -1.0
            }
        }

        // Days come in key order, but sorting guarantees time order across days, which
        // currentIndex relies on.
        Collections.sort(points) { point1, point2 -> point1.time.compareTo(point2.time) }
        // barWidth is the unrounded rangeAverage, so a 100-minute window gets 3.33-minute bars
        // even though points are 4 minutes apart.
        return FilteredAnalytics(points, analyticsType, timeRange, minValue, maxValue, rangeAverage, currentDayStart)
    }

    /**
     * Recomputes the same rounded block size as filterAnalytics and divides minutes from startDate
     * by it. With startDate 00:00, 02:17 and 8-minute blocks give 137 / 8 = 17, the block from
     * 02:16. With 1-minute points, 01:00 on the next day gives 1500, because the first day fills
     * indexes 0 to 1439.
     */
    private fun currentIndex(analytics: FilteredAnalytics, currentTime: DateTime): Int {
        val average = when {
            analytics.range.span >= 30 -> analytics.range.span / 30.0f
            else -> 1.0f
        }.run {
            Math.ceil(this.toDouble()).toInt()
        }
        // Matching index of the data points and bufferedTime
        val index = Minutes.minutesBetween(analytics.startDate, currentTime).minutes / average

        // Negative when currentTime is before startDate; currentPoint treats that as no point.
        return index
    }

    /**
     * Returns null for any index outside the points list, such as a time before the first loaded
     * day or after the last.
     */
    private fun currentPoint(analytics: FilteredAnalytics, currentTime: DateTime): AnalyticsPoint? {
        val index = currentIndex(analytics, currentTime)
        val point: AnalyticsPoint?
        if (index < 0 || index >= analytics.points.size) {
            point = null
        } else {
            point = analytics.points[index]
        }
        return point
    }

    /**
     * A missing point reads as 0.0, not as an absent value.
     */
    private fun currentValue(analytics: FilteredAnalytics, currentTime: DateTime): Double {
        val point = currentPoint(analytics, currentTime)
        Timber.d("getting current value for time: %s", currentTime)
        if (point == null) {
            Timber.d("current value for time is null (0)")
            return 0.0
        }
        Timber.d("current value for time is: %s", point.value)
        return point.value
    }

    /**
     * Returns "no_data" when there is no point at that time.
     */
    private fun currentState(analytics: FilteredAnalytics, currentTime: DateTime): String {
        val point = currentPoint(analytics, currentTime)
        if (point == null) return "no_data"

        var breathingVotes = 0
        var movementVotes = 0

        for (state in point.states) {
            when (state) {
                "breathing" -> breathingVotes++
                "movement" -> movementVotes++
            }
        }

        // Priority is movement or breathing, then no_movement, then away, then no_data;
        // [breathing, movement, movement, away] gives "movement".
        return when {
            point.states.contains("movement") || point.states.contains("breathing") -> {
                when {
                    // A tie goes to breathing; movement wins only with strictly more votes.
                    movementVotes > breathingVotes -> "movement"
                    else -> "breathing"
                }
            }
            point.states.contains("no_movement") -> "no_movement"
            point.states.contains("away") -> "away"
            else -> "no_data"
        }
    }

    /**
     * No point at that time means false; the same holds for talk and music below.
     */
    private fun currentAlert(analytics: FilteredAnalytics, currentTime: DateTime): Boolean {
        val point = currentPoint(analytics, currentTime)
        return point?.let { return@let it.hasAlert } ?: false
    }

    private fun currentTalk(analytics: FilteredAnalytics, currentTime: DateTime): Boolean {
        val point = currentPoint(analytics, currentTime)
        return point?.let { return@let it.hasTalk } ?: false
    }

    private fun currentMusic(analytics: FilteredAnalytics, currentTime: DateTime): Boolean {
        val point = currentPoint(analytics, currentTime)
        Timber.d("get current music for %s = %s", currentTime, point)
        if (point != null) {
            Timber.d("music for get current music for %s = %s", currentTime, point.hasMusic)
            return point.hasMusic
        }
        return false
    }

    /**
     * Centres a window of timespan minutes on time; integer halving gives 45 a 44-minute window,
     * while span stays 45.
     */
    private fun timeRange(time: DateTime, timespan: Int): TimeRange {
        val timespanHalf = timespan / 2
        var startTime = time.minusMinutes(timespanHalf)
        var endTime = time.plusMinutes(timespanHalf)

        // Make sure we don't draw beyond the data limits
        val tmrw = DateTime().plusDays(1).withTimeAtStartOfDay().minusMinutes(1)
        // tmrw is today's 23:59 in the default zone, and withMaximumValue moves it to
        // 23:59:59.999. A 120-minute window centred at 23:30 would end at 00:30, so it is moved
        // back to end at 23:59:59.999 and start two hours earlier; currentTime stays 23:30. The
        // limit is the device's current day, not the session's.
        if (endTime.isAfter(tmrw.millisOfDay().withMaximumValue())) {
            endTime = tmrw.millisOfDay().withMaximumValue()
            startTime = endTime.minusMinutes(timespan)
        }

        // The range keeps the unclamped centre as currentTime, which the lookups use.
        val range = TimeRange(startTime, time, endTime, timespan)
        return range
    }

    /**
     * Builds three bar layers from the same points: stacked value bars, full-height state bars and
     * thin alert bars. Each point adds exactly one entry to every layer, and one color to
     * stateDataColors.
     */
    private fun generateChartData(filteredAnalytics: FilteredAnalytics, viewActivity: Activity, showAway: Boolean): ChartData {
        // Half a bar width, so each bar is centred over the minutes it covers rather than starting
        // at them.
        val eventRangeHalfWidth = filteredAnalytics.barWidth / 2.0f

        val ctx: Context = viewActivity
        val deepColor = ContextCompat.getColor(ctx, R.color.blue4)
        val lightColor = ContextCompat.getColor(ctx, R.color.gold3)
        val moveColor = ContextCompat.getColor(ctx, R.color.green2)
        val alertColor = ContextCompat.getColor(ctx, R.color.pink2)
        val noDataColor = ContextCompat.getColor(ctx, R.color.gray1)
        val noMoveColor = ContextCompat.getColor(ctx, R.color.pink2)


        // stateDataPoints and stateDataColors grow in step, so the n-th color paints the n-th
        // state bar.
        val analyticsDataPoints = ArrayList<BarEntry>()
        val stateDataPoints = ArrayList<BarEntry>()
        val stateDataColors = ArrayList<Int>()
        val alertDataPoints = ArrayList<BarEntry>()

        for (point in filteredAnalytics.points) {
            val minutesFromStart = Minutes.minutesBetween(filteredAnalytics.startDate, point.time).minutes.toFloat()
            // With barWidth 8, a point at 01:00 on the start day gets x = 4 + 60 = 64, and its
            // value bar, drawn 6.4 wide, runs from 60.8 to 67.2.
            val xValue = eventRangeHalfWidth + minutesFromStart

            // Every state bar has the same height of 10; only its color carries information.
            stateDataPoints.add(BarEntry(xValue, 10.0f))
            // Alert bars are 4 high when the point holds a NO_MOVEMENT mark and 0 otherwise, so
            // every point keeps a slot in the alert layer.
            if (point.hasAlert) {
                alertDataPoints.add(BarEntry(xValue, 4.0f))
            } else {
                alertDataPoints.add(BarEntry(xValue, 0f))
            }

            // Set when the point has any known state; the sound layer below only draws a value
            // when this is true.
            var aboveZeroDataPoint = false

            var breathingVotes = 0
            var movementVotes = 0

            for (state in point.states) {
                when (state) {
                    "breathing" -> breathingVotes++
                    "movement" -> movementVotes++
                }
            }

            // Same voting and priority as currentState, so the bar color matches the state shown
            // for that time.
            if (point.states.contains("movement") || point.states.contains("breathing")) {
                aboveZeroDataPoint = true
                if (movementVotes > breathingVotes) {
                    stateDataColors.add(moveColor)
                } else {
                    stateDataColors.add(deepColor)
                }
            } else if (point.states.contains("no_movement")) {
                aboveZeroDataPoint = true
                stateDataColors.add(noMoveColor)
            } else if (point.states.contains("away")) {
                aboveZeroDataPoint = true
                // With showAway off, away minutes get the same color as no_movement minutes.
                if (showAway) {
                    stateDataColors.add(lightColor)
                } else {
                    stateDataColors.add(noMoveColor)
                }
            } else {
                stateDataColors.add(noDataColor)
            }

            // Each value bar stacks four segments, in the same order as the gradient lists: the
            // main value, music, talk, and a grey remainder up to maxValue. Each segment is
            // truncated to a whole number.
            when (filteredAnalytics.type) {
                ANALYTICS_TYPE_BREATHING -> {
                    if (point.states.contains("movement") || point.states.contains("breathing")) {
                        if (movementVotes > breathingVotes) {
                            // Movement-dominated breathing points show no value, only the grey
                            // filler up to maxValue.
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                filteredAnalytics.maxValue.toLong().toFloat())))
                        } else {
                            // A breathing value of 32.7 with maxValue 60 gives segments 32, 0, 0
                            // and 28.
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                point.value.toLong().toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong() - point.value.toLong()).toFloat())))
                        }
                    } else if (point.states.contains("no_movement") || point.states.contains("away")) {
                        // Points with no breathing reading get the full grey bar, and so do points
                        // without any known state.
                        analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(0.toLong().toFloat(), 0.toLong().toFloat(), 0.toLong().toFloat(), filteredAnalytics.maxValue.toLong().toFloat())))
                    } else {
                        analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(0.toLong().toFloat(), 0.toLong().toFloat(), 0.toLong().toFloat(), filteredAnalytics.maxValue.toLong().toFloat())))
                    }
                }
                // These types always draw the value, whatever the point's state.
                ANALYTICS_TYPE_TEMPERATURE,
                ANALYTICS_TYPE_HUMIDITY,
                ANALYTICS_TYPE_LIGHT_LEVEL -> {
                    analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                        point.value.toLong().toFloat(),
                        0.toLong().toFloat(),
                        0.toLong().toFloat(),
                        (filteredAnalytics.maxValue.toLong() - point.value.toLong()).toFloat())))
                }
                // For sound the value is shifted up by 60 and placed in segment 0 (plain), 1
                // (music) or 2 (talk); points without a known state get only the full grey bar.
                ANALYTICS_TYPE_SOUND -> {
                    // Talk is checked first, so a point with both flags is drawn as talk.
                    if (point.hasTalk) {
                        if (aboveZeroDataPoint) {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (point.value + 60).toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong() - (point.value + 60).toLong()).toFloat())))
                        } else {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong()).toFloat())))
                        }
                    } else if (point.hasMusic) {
                        if (aboveZeroDataPoint) {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                (point.value + 60).toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong() - (point.value + 60).toLong()).toFloat())))
                        } else {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong()).toFloat())))
                        }
                    } else {
                        if (aboveZeroDataPoint) {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                (point.value.toLong() + 60).toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong() - (point.value + 60).toLong()).toFloat())))
                        } else {
                            analyticsDataPoints.add(BarEntry(xValue, floatArrayOf(
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                0.toLong().toFloat(),
                                (filteredAnalytics.maxValue.toLong()).toFloat())))
                        }
                    }
                }
            }
        }

        // One stacked data set for the value bars; which gradient list it gets depends on the
        // type.
        val set1 = BarDataSet(analyticsDataPoints, "Values")
        set1.setDrawValues(false)
        set1.setHighlightEnabled(false)

        val grey = ContextCompat.getColor(ctx, R.color.white3)
        val colorGrey = GradientColor(grey, grey)

        val purple = ContextCompat.getColor(ctx, R.color.analytics_gradient_music)
        val colorPurple = GradientColor(purple, purple)

        val orange = ContextCompat.getColor(ctx, R.color.analytics_gradient_talk)
        val colorOrange = GradientColor(orange, orange)

        // Each gradient list has the order main, purple, orange, grey, to match the four stack
        // segments built above, so music draws purple and talk orange.
        val chanceBreathingColors = ArrayList<GradientColor>()
        val colorDeepShallow = GradientColor(ContextCompat.getColor(ctx, R.color.blue4), ContextCompat.getColor(ctx, R.color.breathing_gradient_top))
        chanceBreathingColors.add(colorDeepShallow)
        chanceBreathingColors.add(colorPurple)
        chanceBreathingColors.add(colorOrange)
        chanceBreathingColors.add(colorGrey)

        val temperatureGradientColors = ArrayList<GradientColor>()
        val colorMediumShallow = GradientColor(ContextCompat.getColor(ctx, R.color.blue4), ContextCompat.getColor(ctx, R.color.pink2))
        temperatureGradientColors.add(colorMediumShallow)
        temperatureGradientColors.add(colorPurple)
        temperatureGradientColors.add(colorOrange)
        temperatureGradientColors.add(colorGrey)

        val humidityGradientColors = ArrayList<GradientColor>()
        val colorDeepLight = GradientColor(ContextCompat.getColor(ctx, R.color.gold2), ContextCompat.getColor(ctx, R.color.blue4))
        humidityGradientColors.add(colorDeepLight)
        humidityGradientColors.add(colorPurple)
        humidityGradientColors.add(colorOrange)
        humidityGradientColors.add(colorGrey)

        val lightLevelGradientColors = ArrayList<GradientColor>()
        val colorLightLight = GradientColor(ContextCompat.getColor(ctx, R.color.gray4), ContextCompat.getColor(ctx, R.color.gold2))
        lightLevelGradientColors.add(colorLightLight)
        lightLevelGradientColors.add(colorPurple)
        lightLevelGradientColors.add(colorOrange)
        lightLevelGradientColors.add(colorGrey)

        val soundLevelGradientColors = ArrayList<GradientColor>()
        val colorSoundTop = GradientColor(ContextCompat.getColor(ctx, R.color.sound_gradient_bottom), ContextCompat.getColor(ctx, R.color.blue4))
        soundLevelGradientColors.add(colorSoundTop)
        soundLevelGradientColors.add(colorPurple)
        soundLevelGradientColors.add(colorOrange)
        soundLevelGradientColors.add(colorGrey)

        // An unknown type sets no gradients on the value bars.
        when (filteredAnalytics.type) {
            ANALYTICS_TYPE_BREATHING -> {
                set1.setGradientColors(chanceBreathingColors)
            }
            ANALYTICS_TYPE_TEMPERATURE -> {
                set1.setGradientColors(temperatureGradientColors)
            }
            ANALYTICS_TYPE_HUMIDITY -> {
                set1.setGradientColors(humidityGradientColors)
            }
            ANALYTICS_TYPE_LIGHT_LEVEL -> {
                set1.setGradientColors(lightLevelGradientColors)
            }
            ANALYTICS_TYPE_SOUND -> {
                set1.setGradientColors(soundLevelGradientColors)
            }
        }

        val combinedData = BarData()
        // Value bars take 80% of a point's width, which leaves a gap between neighbours; the state
        // bars below use the full width.
        combinedData.setBarWidth(filteredAnalytics.barWidth * 0.8f)
        combinedData.setHighlightEnabled(false)
        // An empty point list gives BarData objects with no data sets; the same rule applies to
        // the state and alert layers.
        if (!analyticsDataPoints.isEmpty()) {
            combinedData.addDataSet(set1)
        }

        // Draw the State Range
        val states = BarDataSet(stateDataPoints, "State")
        states.setColors(stateDataColors)
        states.setDrawValues(false)
        states.setHighlightEnabled(false)

        val stateCombinedData = BarData()
        stateCombinedData.setBarWidth(filteredAnalytics.barWidth)
        stateCombinedData.setHighlightEnabled(false)
        if (!stateDataPoints.isEmpty()) {
            stateCombinedData.addDataSet(states)
        }

        // Length of the padded window, which can differ from the timespan by a minute when the
        // span is odd.
        val minutesInRange = Minutes.minutesBetween(filteredAnalytics.range.startTime, filteredAnalytics.range.endTime).minutes.toFloat()

        // ALERT
        val eventColors = ArrayList<Int>()
        eventColors.add(alertColor)

        val eventBars = BarDataSet(alertDataPoints, "Alert")
        eventBars.setColors(eventColors)
        eventBars.setDrawValues(false)
        eventBars.setHighlightEnabled(false)

        val eventData = BarData()
        // Alert bars are a tenth of a point's width and use a single color.
        eventData.setBarWidth(filteredAnalytics.barWidth * 0.1f)
        eventData.setHighlightEnabled(false)
        if (!alertDataPoints.isEmpty()) {
            eventData.addDataSet(eventBars)
        }

        // The axis bounds are truncated to Int here, so fractional bounds would lose their
        // decimals.
        return ChartData(
            minValue = filteredAnalytics.minValue.toInt(),
            maxValue = filteredAnalytics.maxValue.toInt(),
            range = filteredAnalytics.range,
            startDate = filteredAnalytics.startDate,
            combinedData = combinedData,
            barData = stateCombinedData,
            xRange = minutesInRange,
            eventBarData = eventData)
    }

    /**
     * The ANALYTICS_TYPE values are what setAnalyticsType takes, and they select the branch in
     * every when on the type; breathing is the default.
     */
    companion object {
        const val ANALYTICS_TYPE_BREATHING: Int = 0
        const val ANALYTICS_TYPE_TEMPERATURE: Int = 1
        const val ANALYTICS_TYPE_HUMIDITY: Int = 2
        const val ANALYTICS_TYPE_LIGHT_LEVEL: Int = 3
        const val ANALYTICS_TYPE_SOUND: Int = 4
        const val MINUTES_IN_DAY = 24 * 60
    }
}
