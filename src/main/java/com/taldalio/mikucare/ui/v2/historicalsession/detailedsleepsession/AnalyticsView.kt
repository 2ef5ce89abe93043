/*
 * A custom LinearLayout that shows a historical sleep session's analytics: a draggable value bar
 * chart stacked over a states strip and an events strip, plus time labels, a current value, a
 * picture and buttons for type and time span. Button clicks go through RxView to
 * AnalyticsViewModelV2, and the view model's results come back through the update methods, which
 * only set widget state. Dragging the value chart copies its horizontal translation to the other
 * two charts and reports the centre x value to the view model. Subscriptions live in one
 * CompositeDisposable that is cleared on detach and rebuilt on reattach from the stored view
 * model.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.jakewharton.rxbinding2.view.RxView
import com.taldalio.mikucare.R
import com.taldalio.mikucare.libs.MikuBarChartRenderer
import com.taldalio.mikucare.viewmodels.data.TimeRange
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat
import timber.log.Timber

/**
 * The JvmOverloads constructor lets the view be inflated from XML, which passes only the context
 * and the attribute set.
 */
class AnalyticsView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
                 : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "AnalyticsView"
    }

    /**
     * Stays null until updateViewModel runs, and is kept across detach so onAttachedToWindow can
     * subscribe again.
     */
    private var viewModel: AnalyticsViewModelV2? = null
    /**
     * Holds the data from the last updateAnalytics call and is read only for logging in
     * onChartTranslate, so a drag before updateAnalytics throws on the !! there.
     */
    private var chartData: AnalyticsViewModelV2.ChartData? = null
    /**
     * Holds every subscription made in updateViewModel; onAttachedToWindow reads its size of zero
     * as the sign that the subscriptions must be made again.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * These are looked up in updateViewModel rather than in init, so they are null until then;
     * updateTimeSpan uses safe calls and does nothing before that.
     */
    private var timeSpanMinus: ImageView? = null
    private var timeSpanPlus: ImageView? = null
    private var timeSpanText: TextView? = null

    /**
     * These are also found in updateViewModel, and updateAnalyticsTypeAndTemperatureUnit
     * dereferences them with !!, so it must be called after updateViewModel.
     */
    private var breathingButton: ImageView? = null
    private var temperatureButton: ImageView? = null
    private var humidityButton: ImageView? = null
    private var lightLevelButton: ImageView? = null
    private var soundButton: ImageView? = null

    /**
     * Attached only to the value chart; the states and events charts have dragging disabled, so
     * this listener is the only way they scroll.
     */
    private val chartGestureListener = object : OnChartGestureListener {
        override fun onChartGestureStart(me: MotionEvent,
                                         lastPerformedGesture: ChartTouchListener.ChartGesture) {
            Timber.tag(TAG).d("chart gesture start")
            viewModel?.chartGestureStart()
        }

        override fun onChartGestureEnd(me: MotionEvent,
                                       lastPerformedGesture: ChartTouchListener.ChartGesture) {
            Timber.tag(TAG).d("chart gesture end")
            viewModel?.chartGestureEnd()
        }

        // A zero dX means no horizontal movement, so nothing is synced or sent to the view model.
        override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {
            if(dX == 0f)
                return

            // set the other charts to the same scroll position

            val chartValues     = FloatArray(9)
            val statesChartVals = FloatArray(9)
            val eventsChartVals = FloatArray(9)

            val valuesMatrix = valueChartV2!!.viewPortHandler.matrixTouch
            valuesMatrix.getValues(chartValues)

            val statesMatrix = statesBarChartV2!!.viewPortHandler.matrixTouch
            statesMatrix.getValues(statesChartVals)
            // The pixel translation matches the same x values when the charts have equal width and
            // the same visible x range, which updateAnalytics gives all three.
            statesChartVals[Matrix.MTRANS_X] = chartValues[Matrix.MTRANS_X]
            statesMatrix.setValues(statesChartVals)
            // Passing true makes the view port handler apply the matrix and redraw the chart at
            // once.
            statesBarChartV2!!.viewPortHandler.refresh(statesMatrix, statesBarChartV2, true)

            val eventsMatrix = eventsBarChartV2!!.viewPortHandler.matrixTouch
            eventsMatrix.getValues(eventsChartVals)
            eventsChartVals[Matrix.MTRANS_X] = chartValues[Matrix.MTRANS_X]
            eventsMatrix.setValues(eventsChartVals)
            eventsBarChartV2!!.viewPortHandler.refresh(eventsMatrix, eventsBarChartV2, true)

            // update the time
            val leftEdge  = valueChartV2!!.lowestVisibleX
            val rightEdge = valueChartV2!!.highestVisibleX
            val centerX   = (leftEdge + rightEdge) / 2

            Timber.tag(TAG).d("moved %s pixels from start date: %s | average of %s to %s = %s",
                    dX, chartData!!.startDate, leftEdge, rightEdge, centerX)

            Timber.d("chart moved, translate")
            viewModel!!.translateChart(centerX.toLong())
        }

        /* Unused interaction methods */
        override fun onChartLongPressed(me: MotionEvent) {}
        override fun onChartDoubleTapped(me: MotionEvent) {}
        override fun onChartSingleTapped(me: MotionEvent) {}
        override fun onChartFling(me1: MotionEvent,
                                  me2: MotionEvent,
                                  velocityX: Float,
                                  velocityY: Float) {}
        override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}
    }

    private var eventsBarChartV2: BarChart? = null
    private var statesBarChartV2: BarChart? = null
    private var dataViewV2: View? = null
    private var noDataTextViewV2: TextView? = null
    private var soundMessageTextViewV2: TextView? = null
    private var currentValueTextViewV2: TextView? = null
    private var currentValueMetricTextViewV2: TextView? = null
    private var babyImageViewV2: ImageView? = null
    private var timeTextViewV2: TextView? = null
    private var valueChartV2: BarChart? = null
    private var chartMinTimeTextViewV2: TextView? = null
    private var chartMaxTimeTextViewV2: TextView? = null

    /**
     * The layout is inflated first, because every findViewById below depends on it.
     */
    init {
        inflate(context, R.layout.activity_analytics_view, this)

        eventsBarChartV2 = findViewById(R.id.chart_events_v2)
        statesBarChartV2 = findViewById(R.id.chart_states_v2)

        // The events strip has no axes, labels, legend or touch zoom, and its y range is fixed at
        // 0 to 4, so bar heights are read against that cap.
        eventsBarChartV2?.description = null
        eventsBarChartV2?.setNoDataText(null)
        eventsBarChartV2?.setDrawGridBackground(false)
        eventsBarChartV2?.setDrawBorders(false)
        eventsBarChartV2?.setDrawMarkers(false)
        eventsBarChartV2?.legend?.isEnabled = false
        eventsBarChartV2?.xAxis?.isEnabled = false
        eventsBarChartV2?.axisLeft?.isEnabled = false
        eventsBarChartV2?.axisRight?.isEnabled = false
        eventsBarChartV2?.setBackgroundColor(ContextCompat.getColor(context, R.color.white1))
        eventsBarChartV2?.axisLeft?.axisMinimum = 0f
        eventsBarChartV2?.axisLeft?.axisMaximum = 4f
        eventsBarChartV2?.setDrawBarShadow(false)
        // A zero minimum offset lets the bars reach the chart edges, keeping the strip aligned
        // with the value chart, which also uses 0.
        eventsBarChartV2?.minOffset = 0f
        eventsBarChartV2?.setHighlightFullBarEnabled(false)
        // Dragging is off because onChartTranslate moves this chart from the value chart's matrix.
        eventsBarChartV2?.setDragEnabled(false)
        eventsBarChartV2?.isDoubleTapToZoomEnabled = false

        statesBarChartV2?.description = null
        statesBarChartV2?.setNoDataText(null)
        statesBarChartV2?.setDrawGridBackground(false)
        statesBarChartV2?.setDrawBorders(false)
        statesBarChartV2?.setDrawMarkers(false)
        statesBarChartV2?.legend?.isEnabled = false
        statesBarChartV2?.xAxis?.isEnabled = false
        statesBarChartV2?.axisLeft?.isEnabled = false
        statesBarChartV2?.axisRight?.isEnabled = false
        // The states strip is set up like the events strip, but with a gray background and a y cap
        // of 5.
        statesBarChartV2?.setBackgroundColor(ContextCompat.getColor(context, R.color.gray1))
        statesBarChartV2?.axisLeft?.axisMinimum = 0f
        statesBarChartV2?.axisLeft?.axisMaximum = 5f
        statesBarChartV2?.setDrawBarShadow(false)
        statesBarChartV2?.minOffset = 0f
        statesBarChartV2?.setHighlightFullBarEnabled(false)
        statesBarChartV2?.setDragEnabled(false)
        statesBarChartV2?.isDoubleTapToZoomEnabled = false

        dataViewV2 = findViewById(R.id.view_data_v2)
        noDataTextViewV2 = findViewById(R.id.text_no_data_v2)
        soundMessageTextViewV2 = findViewById(R.id.text_sound_message_v2)
        currentValueTextViewV2 = findViewById(R.id.text_current_value_v2)
        currentValueMetricTextViewV2 = findViewById(R.id.text_current_value_metric_v2)
        babyImageViewV2 = findViewById(R.id.image_baby_v2)
        timeTextViewV2 = findViewById(R.id.text_time_v2)

        valueChartV2 = findViewById(R.id.chart_value_v2)

        valueChartV2?.description = null
        valueChartV2?.setNoDataText(null)
        valueChartV2?.setDrawGridBackground(false)
        valueChartV2?.setDrawBorders(false)
        valueChartV2?.setDrawMarkers(false)
        valueChartV2?.legend?.isEnabled = false
        valueChartV2?.setBackgroundColor(ContextCompat.getColor(context, R.color.white1))
        valueChartV2?.setMinOffset(0f)
        // Only horizontal dragging is allowed, and scaling and pinch zoom are off, so the visible
        // x range stays as updateAnalytics sets it and drags change only the translation.
        valueChartV2?.setDragYEnabled(false)
        valueChartV2?.setDragXEnabled(true)
        valueChartV2?.setHighlightFullBarEnabled(false)
        valueChartV2?.setOnChartGestureListener(chartGestureListener)
        valueChartV2?.setDragDecelerationFrictionCoef(0.1f)
        valueChartV2?.isDragDecelerationEnabled = false
        valueChartV2?.isDoubleTapToZoomEnabled = false
        valueChartV2?.setPinchZoom(false)
        valueChartV2?.setScaleEnabled(false)
        // The default renderer is replaced by MikuBarChartRenderer, built from the chart's own
        // animator and view port handler.
        valueChartV2?.renderer = valueChartV2?.run {
            return@run MikuBarChartRenderer(this, this.animator, this.viewPortHandler, context)
        }

        // remove the axes
        val valueChartXAxis = valueChartV2?.xAxis
        valueChartXAxis?.setDrawAxisLine(false)
        valueChartXAxis?.setDrawGridLines(false)
        valueChartXAxis?.setDrawLabels(false)
        valueChartXAxis?.setDrawLimitLinesBehindData(false)
        valueChartXAxis?.isEnabled = false

        // The left axis is hidden, but its minimum and maximum set in updateAnalytics still bound
        // the drawn y range.
        val valueChartYAxis = valueChartV2?.axisLeft!!
        valueChartYAxis.setDrawAxisLine(false)
        valueChartYAxis.setDrawGridLines(false)
        valueChartYAxis.setDrawLabels(false)
        valueChartYAxis.setDrawLimitLinesBehindData(false)
        valueChartYAxis.setDrawTopYLabelEntry(false)
        valueChartYAxis.setDrawZeroLine(false)
        valueChartYAxis.isEnabled = false

        val valueChartRightAxis = valueChartV2?.axisRight!!
        valueChartRightAxis.setDrawAxisLine(false)
        valueChartRightAxis.setDrawGridLines(false)
        valueChartRightAxis.setDrawLabels(false)
        valueChartRightAxis.setDrawLimitLinesBehindData(false)
        valueChartRightAxis.setDrawTopYLabelEntry(false)
        valueChartRightAxis.setDrawZeroLine(false)
        valueChartRightAxis.isEnabled = false

        chartMinTimeTextViewV2 = findViewById(R.id.text_chart_min_time_v2)
        chartMaxTimeTextViewV2 = findViewById(R.id.text_chart_max_time_v2)
    }

    /**
     * Each call adds a new set of click and stream subscriptions, so onAttachedToWindow calls it
     * again only when the composite is empty.
     */
    fun updateViewModel(viewModelV2: AnalyticsViewModelV2) {
        viewModel = viewModelV2

        // time span buttons
        timeSpanMinus = findViewById(R.id.time_span_minus)
        timeSpanPlus = findViewById(R.id.time_span_plus)
        timeSpanText = findViewById(R.id.time_span_text)
        // Minus passes true and plus passes false to setTimeSpan; updateTimeSpan enables or
        // disables these same buttons.
        addDisposable(RxView.clicks(timeSpanMinus!!).subscribe {
            viewModel!!.setTimeSpan(true)
        })
        addDisposable(RxView.clicks(timeSpanPlus!!).subscribe {
            viewModel!!.setTimeSpan(false)
        })

        // type buttons: 0 breathing, 1 temperature, 2 humidity, 3 light level, 4 sound
        breathingButton = findViewById(R.id.button_breathing)
        addDisposable(RxView.clicks(breathingButton!!).subscribe {
            viewModel!!.setAnalyticsType(0)
        })
        temperatureButton = findViewById(R.id.button_temperature)
        addDisposable(RxView.clicks(temperatureButton!!).subscribe {
            viewModel!!.setAnalyticsType(1)
        })
        humidityButton = findViewById(R.id.button_humidity)
        addDisposable(RxView.clicks(humidityButton!!).subscribe {
            viewModel!!.setAnalyticsType(2)
        })
        lightLevelButton = findViewById(R.id.button_light)
        addDisposable(RxView.clicks(lightLevelButton!!).subscribe {
            viewModel!!.setAnalyticsType(3)
        })
        soundButton = findViewById(R.id.button_sound)
        addDisposable(RxView.clicks(soundButton!!).subscribe {
            viewModel!!.setAnalyticsType(4)
        })
        // The sound button appears or disappears as the view model's showSoundLevel stream emits.
        addDisposable(viewModel!!.showSoundLevel().subscribe { show ->
            if (show) {
                soundButton?.visibility = VISIBLE
            } else {
                soundButton?.visibility = GONE
            }
        })
    }

    /**
     * The value chart's y bounds come from the data, while all three charts receive the same
     * visible range and scroll position, so their bars stay lined up.
     */
    fun updateAnalytics(chartData: AnalyticsViewModelV2.ChartData) {
        this.chartData           = chartData

        // update the chart
        valueChartV2!!.axisLeft.axisMinimum = chartData.minValue.toFloat()
        valueChartV2!!.axisLeft.axisMaximum = chartData.maxValue.toFloat()

        // offset in minutes from the chart start to the range start
        val offsetToStart = Minutes.minutesBetween(chartData.startDate, chartData.range.startTime).minutes

        Timber.tag(TAG).d("update analytics offset=%s startDate=%s startTime=%s endTime=%s, xRange=%s",
        offsetToStart,
        chartData.startDate,
        chartData.range.startTime,
        chartData.range.endTime,
        chartData.xRange)

        // update all chart data for all charts
        valueChartV2!!.data = chartData.combinedData
        statesBarChartV2!!.data = chartData.barData
        eventsBarChartV2!!.data = chartData.eventBarData

        // set the range for all charts
        valueChartV2!!.setVisibleXRange(chartData.xRange, chartData.xRange)
        statesBarChartV2!!.setVisibleXRange(chartData.xRange, chartData.xRange)
        eventsBarChartV2!!.setVisibleXRange(chartData.xRange, chartData.xRange)

        // scroll to the offset for all charts
        valueChartV2!!.moveViewToX(offsetToStart.toFloat())
        statesBarChartV2!!.moveViewToX(offsetToStart.toFloat())
        eventsBarChartV2!!.moveViewToX(offsetToStart.toFloat())
    }

    /**
     * The two range labels show the start and end times, and the time label shows the current
     * time.
     */
    fun updateTimeRange(timeRange: TimeRange) {
        Timber.d("update time range: %s", timeRange)
        // The pattern "h:mm a" gives a 12-hour time such as 9:05 PM; the formatters are built on
        // every call.
        val shortTimeFormatter = DateTimeFormat.forPattern("h:mm a")
        chartMinTimeTextViewV2!!.text = timeRange.startTime.toString(shortTimeFormatter)
        chartMaxTimeTextViewV2!!.text = timeRange.endTime.toString(shortTimeFormatter)

        // The newline in the pattern puts the time and the date, such as Mar 04, 2020, on two
        // lines.
        val timeFormatter = DateTimeFormat.forPattern("h:mm a\nMMM dd, yyyy")
        timeTextViewV2!!.text = timeRange.currentTime.toString(timeFormatter)
    }

    fun updateCurrentValue(value: String) {
        currentValueTextViewV2?.text = value
    }

    /**
     * The string resource is resolved through the view's context and shown beside the current
     * value.
     */
    fun updateMetricText(@StringRes resId: Int) {
        currentValueMetricTextViewV2?.text = context?.getString(resId)
    }

    /**
     * The first block chooses between the no-data text and the data panel; the second block, keyed
     * on the type, sets the picture and whether the value and unit show.
     */
    fun updateTypeStateAlert(typeStateAlert: AnalyticsViewModelV2.AnalyticsTypeStateAlert) {
        if (typeStateAlert.analyticsState == "no_data") {
            noDataTextViewV2?.visibility = VISIBLE
            dataViewV2?.visibility = GONE
            soundMessageTextViewV2?.visibility = GONE
        } else {
            // For type 4, sound, talk wins over music when both flags are set, and only one
            // message is shown.
            if (typeStateAlert.analyticsType == 4 &&
                typeStateAlert.hasTalk) {
                noDataTextViewV2?.visibility = GONE
                dataViewV2?.visibility = VISIBLE
                soundMessageTextViewV2?.text = "Mic is active"
                soundMessageTextViewV2?.visibility = VISIBLE
            } else if (typeStateAlert.analyticsType == 4 &&
                    typeStateAlert.hasMusic) {
                noDataTextViewV2?.visibility = GONE
                dataViewV2?.visibility = VISIBLE
                soundMessageTextViewV2?.text = "Music is on"
                soundMessageTextViewV2?.visibility = VISIBLE
            } else {
                noDataTextViewV2?.visibility = GONE
                dataViewV2?.visibility = VISIBLE
                soundMessageTextViewV2?.visibility = GONE
            }
        }

        // A type outside 0 to 4 leaves the picture and the value visibility as they were.
        when (typeStateAlert.analyticsType) {
            0 -> {
                // For breathing, the state picks the picture; the value and unit show only for
                // "breathing" and unknown states, and hasAlert swaps in the no-movement picture.
                when (typeStateAlert.analyticsState) {
                    "breathing" -> {
                        currentValueTextViewV2?.visibility = VISIBLE
                        currentValueMetricTextViewV2?.visibility = VISIBLE
                        if (typeStateAlert.hasAlert) {
                            babyImageViewV2?.setImageResource(R.drawable.analytics_hero_no_movement)
                        } else {
                            babyImageViewV2?.setImageResource(R.drawable.ic_breathing)
                        }
                    }
                    "away" -> {
                        currentValueTextViewV2?.visibility = GONE
                        currentValueMetricTextViewV2?.visibility = GONE
                        babyImageViewV2?.setImageResource(R.drawable.analytics_hero_away)
                    }
                    "movement" -> {
                        currentValueTextViewV2?.visibility = GONE
                        currentValueMetricTextViewV2?.visibility = GONE
                        if (typeStateAlert.hasAlert) {
                            babyImageViewV2?.setImageResource(R.drawable.analytics_hero_no_movement)
                        } else {
                            babyImageViewV2?.setImageResource(R.drawable.ic_movement)
                        }
                    }
                    "no_movement" -> {
                        currentValueTextViewV2?.visibility = GONE
                        currentValueMetricTextViewV2?.visibility = GONE
                        babyImageViewV2?.setImageResource(R.drawable.analytics_hero_no_movement)
                    }
                    else -> {
                        currentValueTextViewV2?.visibility = VISIBLE
                        currentValueMetricTextViewV2?.visibility = VISIBLE
                        babyImageViewV2?.setImageResource(R.drawable.ic_breathing)
                    }
                }
            }
            1 -> {
                currentValueTextViewV2?.visibility = VISIBLE
                currentValueMetricTextViewV2?.visibility = VISIBLE
                babyImageViewV2?.setImageResource(R.drawable.analytics_hero_temperature)
            }
            2 -> {
                currentValueTextViewV2?.visibility = VISIBLE
                currentValueMetricTextViewV2?.visibility = VISIBLE
                babyImageViewV2?.setImageResource(R.drawable.analytics_hero_humidity)
            }
            3 -> {
                currentValueTextViewV2?.visibility = VISIBLE
                currentValueMetricTextViewV2?.visibility = VISIBLE
                babyImageViewV2?.setImageResource(R.drawable.analytics_hero_light_level)
            }
            4 -> {
                currentValueTextViewV2?.visibility = VISIBLE
                currentValueMetricTextViewV2?.visibility = VISIBLE
                babyImageViewV2?.setImageResource(R.drawable.analytics_hero_sound)
            }
        }
    }

    /**
     * Plus is disabled at the first TimeSpan constant and minus at the last, so for example at the
     * first constant only minus can be pressed.
     */
    fun updateTimeSpan(timeSpan: TimeSpan) {
        timeSpanPlus?.isEnabled = timeSpan != TimeSpan.values().first()
        timeSpanMinus?.isEnabled = timeSpan != TimeSpan.values().last()
        // The label text comes from the textRes resource of the given time span.
        timeSpanText?.setText(timeSpan.textRes)
    }

    /**
     * Exactly one type button ends up selected and the unit label follows the type; a type outside
     * 0 to 4 changes nothing.
     */
    fun updateAnalyticsTypeAndTemperatureUnit(analyticsTypeAndTemperatureUnit: AnalyticsViewModelV2.AnalyticsTypeAndTemperatureUnit) {
        when (analyticsTypeAndTemperatureUnit.analyticsType) {
            0 -> {
                breathingButton!!.isSelected = true
                temperatureButton!!.isSelected = false
                humidityButton!!.isSelected = false
                lightLevelButton!!.isSelected = false
                soundButton!!.isSelected = false
                updateMetricText(R.string.analytics_bpm)
            }
            1 -> {
                breathingButton!!.isSelected = false
                temperatureButton!!.isSelected = true
                humidityButton!!.isSelected = false
                lightLevelButton!!.isSelected = false
                soundButton!!.isSelected = false
                // Only the temperature type depends on the unit flag, choosing a Celsius or a
                // Fahrenheit label.
                if (analyticsTypeAndTemperatureUnit.isUsingCelsius) {
                    updateMetricText(R.string.analytics_celsius)
                } else {
                    updateMetricText(R.string.analytics_fahrenheit)
                }
            }
            2 -> {
                breathingButton!!.isSelected = false
                temperatureButton!!.isSelected = false
                humidityButton!!.isSelected = true
                lightLevelButton!!.isSelected = false
                soundButton!!.isSelected = false
                updateMetricText(R.string.analytics_percent)
            }
            // Light level uses the same percent label as humidity.
            3 -> {
                breathingButton!!.isSelected = false
                temperatureButton!!.isSelected = false
                humidityButton!!.isSelected = false
                lightLevelButton!!.isSelected = true
                soundButton!!.isSelected = false
                updateMetricText(R.string.analytics_percent)
            }
            4 -> {
                breathingButton!!.isSelected = false
                temperatureButton!!.isSelected = false
                humidityButton!!.isSelected = false
                lightLevelButton!!.isSelected = false
                soundButton!!.isSelected = true
                updateMetricText(R.string.analytics_db)
            }
        }
    }

    /**
     * After a detach has cleared the subscriptions, reattaching with a stored view model
     * subscribes again; a first attach before updateViewModel does nothing.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val vm = viewModel
        if (vm != null && compositeDisposable.size() == 0) {
            updateViewModel(vm)
        }
    }

    /**
     * clear disposes the subscriptions but keeps the composite usable, so onAttachedToWindow can
     * add new ones.
     */
    override fun onDetachedFromWindow() {
        compositeDisposable.clear()
        super.onDetachedFromWindow()
    }

    /**
     * A null disposable throws on the !!, since a composite cannot hold null entries.
     */
    fun addDisposable(disposable: Disposable?) {
        compositeDisposable.add(disposable!!)
    }
}
