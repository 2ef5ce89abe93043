/*
 * Renders a live wellness panel in Jetpack Compose, choosing one layout from a
 * LiveSessionDataModel's monitorState. LiveWellness is the only dispatcher, and it passes each
 * branch just the fields it uses. The movement, no-movement and away layouts all build on
 * LiveWellnessCommonStatus, a centered icon, title and subtitle block 90dp high. The breathing
 * layout embeds an MPAndroidChart LineChart through AndroidView, with the y range fixed and the
 * visible x window fixed at 128 units. Any state without its own branch shows a loading layout.
 */
package com.taldalio.mikucare.ui.v2.monitor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.utils.Extensions
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import kotlin.math.max

object LiveWellnessView {
    /**
     * Only monitorState picks the branch. For example, a state of 7 falls to the else branch and
     * shows the loading layout, and the chart data, rate and times are ignored.
     */
    @Composable
    fun LiveWellness(data: LiveSessionDataModel) {
        // Monitor states: 3 breathing, 4 movement, 5 no movement, 10 away
        when(data.monitorState) {
            3 -> {
                LiveWellnessBreathing(data.lineData, data.respirationRate)
            }
            4 -> {
                LiveWellnessMovement(data.respirationRate, data.breathingUpdateTime)
            }
            5 -> {
                LiveWellnessNoMovement()
            }
            10 -> {
                LiveWellnessAway(data.childName, data.monitorStateUpdateTime)
            }
            else -> {
                LiveWellnessLoading()
            }
        }
    }

    /**
     * Fills the available width at a fixed 90dp height and centers its children on both axes. The
     * title is drawn in white and the subtitle in silver. The icon has an empty
     * contentDescription.
     */
    @Composable
    fun LiveWellnessCommonStatus(iconRes: Int, title: String, subtitle: String) {
        Column (
            Modifier
                .fillMaxWidth()
                .height(90.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = "",
                modifier = Modifier.size(25.dp)
            )
            Text(
                text = title,
                color = colorResource(R.color.PureWhite),
                style = MikuTextStyle.textSubtitleL
            )
            Text(
                text = subtitle,
                color = colorResource(R.color.Silver),
                style = MikuTextStyle.textBodySmL
            )
        }
    }

    @Composable
    fun LiveWellnessMovement(respirationRate: Int, updateTime: DateTime) {
        val pattern = "h:mm a"
        val formatter = DateTimeFormat.forPattern(pattern)
        // The rate column and the common status block are siblings in one Box, so they overlap.
        // The status block is centered across the full width, while the rate reading sits in the
        // top-left corner inside 10dp of padding.
        Box(Modifier.fillMaxWidth().wrapContentHeight(), Alignment.TopStart) {
            Column (
                Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_white_lungs),
                        contentDescription = "",
                        modifier = Modifier.size(21.dp,20.dp)
                    )
                    Text(
                        text = respirationRate.toString(),
                        color = colorResource(R.color.PureWhite),
                        style = MikuTextStyle.textTitleL
                    )
                    Text(
                        text = "RPM",
                        color = colorResource(R.color.PureWhite),
                        style = MikuTextStyle.textBodySmL
                    )
                }
                // With the "h:mm a" pattern, an update time of 14:05 prints as "2:05 PM" under the
                // default locale, on the line below "Updated at".
                Text(
                    text = "Updated at \n" + formatter.print(updateTime),
                    color = colorResource(R.color.Silver),
                    style = MikuTextStyle.textBodySmL
                )
            }
            LiveWellnessCommonStatus(R.drawable.ic_live_wellness_movement,
                "Movement Detected",
                "Live Update")
        }
    }

    @Composable
    fun LiveWellnessNoMovement() {
        LiveWellnessCommonStatus(R.drawable.ic_live_wellness_no_movement,
            "No Movement Detected",
            "Live Update")
    }


    @Composable
    fun LiveWellnessLoading() {
        // The box is 90dp high to match the other states. The lungs icon is pushed in from the
        // top-left by its 25dp and 20dp padding, and the loading image is centered.
        Box(Modifier.fillMaxWidth().height(90.dp), Alignment.TopStart) {
            Image(
                painter = painterResource(id = R.drawable.ic_blue_lungs),
                contentDescription = "",
                modifier = Modifier
                    .padding(horizontal = 25.dp, vertical = 20.dp)
                    .size(25.dp)
            )
            Image(
                painter = painterResource(R.drawable.ic_live_wellness_loading),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(24.dp)
            )
        }

    }

    @Composable
    fun LiveWellnessAway(childName: String?, sinceTime: DateTime) {
        // The duration is the elapsed milliseconds divided by 1000 and truncated to Int seconds,
        // then passed to secondDuration. For example, a start 90,500 ms ago gives 90. Because
        // DateTime.now() is read during composition and not held as state, the text only changes
        // when this composable recomposes.
        val duration = with(Extensions) { ((DateTime.now().millis - sinceTime.millis)/1000).toInt().secondDuration() }
        val pattern = "h:mm a"
        val formatter = DateTimeFormat.forPattern(pattern)
        // A null childName is replaced by an empty string, so the title still renders. The
        // subtitle combines the formatted start time with the elapsed duration.
        LiveWellnessCommonStatus(
            R.drawable.ic_live_wellness_away,
            "${childName?:""} is Away",
            "Since ${formatter.print(sinceTime)} ($duration ago)")
    }

    /**
     * Places an 80dp column holding the lungs icon and the rate to the left of a line chart that
     * fills the remaining width at 90dp high.
     */
    @Composable
    fun LiveWellnessBreathing(data: LineData, respirationRate: Int) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier.size(80.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_blue_lungs),
                    contentDescription = "",
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = respirationRate.toString(),
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleL
                    )
                    Text(
                        text = stringResource(id = R.string.monitor_breathing_rpm),
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textBodySmL
                    )
                }
            }
            // The factory runs once, when the view is created, and sets the chart's fixed look.
            // The update lambda runs on each recomposition: it assigns the current data, pins the
            // visible x range to exactly 128 units and moves the view to max(entryCount, 128). For
            // example, 50 entries moves the view to x=128 and 300 entries moves it to x=300. Both
            // lambdas declare their own dataPointCount of 128, and the two values must stay equal.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                factory = { context ->
                    val chart = LineChart(context)
                    val dataPointCount = 128
                    val maxGraphY = 20
                    val minGraphY = 0

                    chart.apply {
                        // Clears the description, the no-data text and touch handling, so the
                        // chart works as a passive display.
                        description = null
                        setNoDataText(null)
                        setTouchEnabled(false)

                        isDragEnabled = false
                        setScaleEnabled(false)
                        setDrawGridBackground(false)

                        setPinchZoom(false)

                        setDrawBorders(false)
                        setDrawMarkers(false)
                        legend.isEnabled = false

                        setDoubleTapToZoomEnabled(false)

                        // Zero padding and zero viewport offsets let the plot area fill the 90dp
                        // view from edge to edge, with no space kept for the hidden axes.
                        setPadding(0, 0, 0, 0)
                        setViewPortOffsets(0f, 0f, 0f, 0f)

                        // The data is also set here so the first frame has content before update
                        // runs.
                        this.data = data

                        xAxis.apply {
                            setDrawGridLines(false)
                            setAvoidFirstLastClipping(true)
                            isEnabled = false
                            // The x axis starts at -128, which matches the 128-unit visible window
                            // used in update.
                            axisMinimum = -dataPointCount.toFloat()
                        }

                        axisLeft.apply {
                            // The y range is fixed at 0 to 20, so the trace keeps its scale as
                            // values change instead of rescaling to each new data set.
                            axisMaximum = maxGraphY.toFloat()
                            axisMinimum = minGraphY.toFloat()
                            setDrawGridLines(false)
                            isEnabled = false
                        }

                        axisRight.apply {
                            // The right axis is hidden as well, so no axis labels take up chart
                            // width.
                            isEnabled = false
                        }
                    }
                    chart
                },
                update = { chart ->
                    val dataPointCount = 128
                    chart.data = data

                    chart.setVisibleXRangeMinimum(dataPointCount.toFloat())
                    chart.setVisibleXRangeMaximum(dataPointCount.toFloat())
                    chart.moveViewToX(max(data.entryCount, dataPointCount).toFloat())
                }
            )
        }
    }
}
