/*
 * Draws the live monitoring screen for a sleep session. LiveSessionViewRoot stacks two titled
 * ContentWrapper sections: one hands off to LiveWellnessView and the other to SleepStatus.
 * SleepStatus reads the LiveSession held in a LiveSessionDataModel and draws a background image
 * chosen by the sleep type. Text for time in bed, elapsed time and the child's current state is
 * laid over it, followed by a summary bar, start and end labels and one bar item per sleep state.
 * mockLiveSessionDataModel builds a sample model by parsing embedded JSON with Gson, and JvmName
 * exposes the top-level function to Java under the class LiveSessionViewKt.
 */
@file:JvmName("LiveSessionViewKt")

package com.taldalio.mikucare.ui.v2.monitor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.utils.Extensions
import com.taldalio.mikucare.ui.v2.common.view.ContentWrapper
import com.taldalio.mikucare.ui.v2.common.view.SleepSessionView

object LiveSessionView {

    @Composable
    fun LiveSessionViewRoot(data: LiveSessionDataModel) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            ContentWrapper.ContentWrapper(stringResource(R.string.monitor_tab_live_wellness)) {
                LiveWellnessView.LiveWellness(data = data)
            }

            ContentWrapper.ContentWrapper(stringResource(R.string.sleep_session_title_sleep_status)) {
                LiveSessionView.SleepStatus(data = data)
            }
        }
    }

    @Composable
    fun SleepStatus(data: LiveSessionDataModel) {
        // When the model carries no session, SleepStatus emits nothing, so its section shows only
        // the wrapper while the wellness section still renders.
        val liveSession = data.data ?: return
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp)
        ) {
            // Box draws its children in order, so the image goes first and the texts paint on top
            // of it, each placed with align against the box's bounds.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
            ) {
                Image(
                    painter = painterResource(liveSession.sleepType().bgRes),
                    contentDescription = null
                )

                Text(
                    text = with(Extensions) {
                        // with(Extensions) brings the secondDuration extension into scope for the
                        // Int; in the mock this formats the duration of 22080.
                        liveSession.duration.secondDuration()
                    },
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textBodySmR,
                    modifier = Modifier.align(Alignment.BottomEnd))

                // This fixed label sits bottom-left, opposite the formatted duration at
                // bottom-right.
                Text(
                    text = "TIME IN BED",
                    color = colorResource(id = R.color.Fossil),
                    style = MikuTextStyle.caption,
                    modifier = Modifier.align(Alignment.BottomStart))


                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.align(Alignment.Center)
                ) {
                    // A null timeElapsed yields an empty string, so the column keeps its layout
                    // without an elapsed value.
                    Text(text = data.timeElapsed?.let { with(Extensions) { it.secondDuration() } } ?: "",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textHeroSm
                    )

                    Text(text = data.childName + " is",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleL
                    )

                    Text(text = buildAnnotatedString {
                        // If there is no current summary entry, no state or no textRes, the bold
                        // state word is skipped and the line starts directly with " since ".
                        liveSession.sleep_state.currentSleepSummaryData()?.state?.textRes?.let {
                            withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                                append(stringResource(id = it))
                            }
                        }
                        append(" since ")
                        withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            // The start time of the current state is also bolded, so only the
                            // connecting word stays at normal weight.
                            append(liveSession.sleep_state.currentStartTimeText())
                        }
                    },
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleL
                    )
                }
            }

            // The bar is built from the session's summary list, which in the mock holds ten
            // two-number entries.
            SleepSessionView.SleepSummaryBar(sleepSummaryData = liveSession.sleep_state.sleepSummaryDataList())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = liveSession.startTimeText(),
                    color = colorResource(id = R.color.Silver),
                    style = MikuTextStyle.textBodySmL
                )
                // The weighted Spacer takes up all free width, pushing the end-time label to the
                // right edge beneath the bar.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = liveSession.endTimeText(),
                    color = colorResource(id = R.color.Silver),
                    style = MikuTextStyle.textBodySmL
                )
            }

            // One bar item is drawn per entry of the state list; the mock's stats array has three
            // rows.
            liveSession.sleep_state.sleepStateDataList().forEach { item ->
                SleepSessionView.SleepStateBarItem(item)
            }
        }
    }
}

fun mockLiveSessionDataModel(): LiveSessionDataModel {
    val jsonResponse = """
        {
          "header": "session",
          "start_time": "2023-03-20T18:45:22-04:00",
          "sleep_type": "night",
          "sleep_onset": 2509,
          "duration": 22080,
          "current_time": "2023-03-20T23:56:02-04:00",
          "sleep_state": {
            "current": [4,4980],
            "current_start_time": "2023-03-20T23:14:41-04:00",
            "stats": [
              [1, 0.165, 3643],
              [2, 0.578, 12762],
              [3, 0.257, 5675]
            ],
            "summary": [
              [1,2186],
              [0,323],
              [3,2425],
              [1,729],
              [3,7402],
              [0,286],
              [4,1873],
              [1,729],
              [3,2935],
              [4,3802]
            ]
          }
        }
    """.trimIndent()

    // Gson fills LiveSession by matching JSON keys to field names, which is why the model reads
    // snake_case fields such as sleep_state.
    val session = Gson().fromJson(jsonResponse, LiveSession::class.java)

    // timeElapsed and childName are set here directly and do not come from the parsed JSON.
    return LiveSessionDataModel(
        data = session,
        timeElapsed = 5340,
        childName = "Maria"
    )
}
