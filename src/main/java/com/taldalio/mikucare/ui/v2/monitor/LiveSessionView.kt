/*
 * Draws the live session screen in Jetpack Compose from one LiveSessionDataModel: a header with
 * the child's name, a three-column summary, then titled sections for sleep data, breathing
 * waveform, breathing rate and respiratory rate. Data flows one way, from the model passed to
 * LiveSessionViewRoot down into the child composables, and no state is held here. Null session
 * data or a null name is replaced by empty strings, DAY and zero, so the screen still renders
 * before a session arrives.
 */
package com.taldalio.mikucare.ui.v2.monitor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.taldalio.mikucare.ui.v2.common.model.SleepType
import org.joda.time.format.DateTimeFormat

internal object LiveSessionView {
    @Composable
    fun LiveSessionViewRoot(
        viewModel: LiveSessionDataModel
    ) {
        val childName = viewModel.childName ?: ""

        Box(modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)) {
            Column {
                ToolbarHeader(name = childName)

                LiveSessionViewSummary(viewModel = viewModel)
                LiveSessionViewContent(viewModel = viewModel)
            }
        }
    }

    @Composable
    private fun ToolbarHeader(name: String) {
        // IntrinsicSize.Max makes the outer box as tall as its tallest child, so the name and the
        // Edit label, pinned to opposite ends, share one vertical centre line.
        Box(modifier = Modifier.height(IntrinsicSize.Max)) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(top = 6.5.dp)
            ) {
                Text(
                    text = name,
                    style = MikuAppTheme.textStyles.Inter18X600.copy(MikuAppTheme.colors.grey800),
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(top = 6.5.dp)
            ) {
                Text(
                    text = "Edit",
                    style = MikuAppTheme.textStyles.Inter14X600.copy(MikuAppTheme.colors.primary),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }

    @Composable
    private fun LiveSessionViewSummary(
        viewModel: LiveSessionDataModel
    ) {
        val dateDuration = viewModel.data?.dateDuration() ?: ""
        val startTime = viewModel.data?.startTimeText() ?: ""
        val sleepType = viewModel.data?.sleepType() ?: SleepType.DAY
        val timeElapsed = viewModel.timeElapsed ?: 0

        // The two side columns each take weight 1f, so they split the width left after the centre
        // column is measured at its content width, which keeps the elapsed timer centred.
        Row() {
            Column(modifier = Modifier.weight(1f)) {
                // maxLines 1 keeps a long start time from wrapping onto a second line in its
                // narrow weighted column.
                Text(
                    text = startTime.uppercase(),
                    style = MikuAppTheme.textStyles.InterBold24X700.copy(MikuAppTheme.colors.grey800),
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 5.dp)
                )

                Text(
                    text = dateDuration,
                    style = MikuAppTheme.textStyles.Inter12X400.copy(MikuAppTheme.colors.grey700),
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // timeElapsed is passed as a plain Int to DateTimeUtil.formatSeconds, and a
                // missing value is shown as the formatting of 0.
                Text(
                    text = DateTimeUtil.formatSeconds(timeElapsed),
                    style = MikuAppTheme.textStyles.Inter24X700.copy(MikuAppTheme.colors.grey800),
                    modifier = Modifier.padding(bottom = 5.dp)
                )

                Text(
                    text = "time elapsed".uppercase(),
                    style = MikuAppTheme.textStyles.Inter12X600.copy(MikuAppTheme.colors.grey700),
                )
            }

            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                // Shows the enum constant's name, not its string value, so the label follows the
                // Kotlin constant name.
                Text(
                    text = sleepType.name.uppercase(),
                    style = MikuAppTheme.textStyles.InterBold24X700.copy(MikuAppTheme.colors.primary600),
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 5.dp)
                )

                Text(
                    text = "live session type".uppercase(),
                    style = MikuAppTheme.textStyles.Inter12X400.copy(MikuAppTheme.colors.grey700),
                )
            }
        }
    }

    @Composable
    fun LiveSessionViewContent(
        viewModel: LiveSessionDataModel
    ) {
        // sleep_state is null when there is no session data; the title then shows an empty time
        // and CloudSleepDataView receives null.
        val sleepTimeline = viewModel.data?.sleep_state
        val breathingUpdateTime = viewModel.breathingUpdateTime
        val breathingLineData = viewModel.lineData
        val respiratoryRate = viewModel.respirationRate

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(top = 13.5.dp)
        ) {
            // The cloud sleep title takes its time from the current sleep state's start, not from
            // the session start.
            LiveSessionViewTitle(
                "Cloud Sleep Data",
                sleepTimeline?.currentStartTimeText() ?: "",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(10.dp))

            CloudSleepDataView(sleepTimeline)

            Spacer(modifier = Modifier.height(17.5.dp))

            // Both breathing sections use the same breathingUpdateTime label, formatted with h:mm
            // a like the other times.
            LiveSessionViewTitle(
                "Breathing Waveform",
                breathingUpdateTime.toString(DateTimeFormat.forPattern("h:mm a")),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(10.dp))

            // The waveform view gets the whole model, while the rate chart below gets only
            // lineData.
            BreathingWaveformView(viewModel = viewModel)

            Spacer(modifier = Modifier.height(17.5.dp))

            LiveSessionViewTitle(
                "Breathing Rate",
                breathingUpdateTime.toString(DateTimeFormat.forPattern("h:mm a")),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(10.dp))

            BreathingRatePerMinuteView(lineData = breathingLineData)

            Spacer(modifier = Modifier.height(17.5.dp))

            // In this section the right side of the title shows the respiration rate number itself
            // rather than a time.
            LiveSessionViewTitle(
                "Respiratory Rate Last 60s",
                respiratoryRate.toString(),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(10.dp))

            BreathingNumber(value = respiratoryRate)
        }
    }
}

/**
 * Renders the root screen in the IDE preview from mockLiveSessionDataModel().
 */
@Composable
@Preview
fun LiveSessionViewRootPreview() {
    LiveSessionView.LiveSessionViewRoot(viewModel = mockLiveSessionDataModel())
}
