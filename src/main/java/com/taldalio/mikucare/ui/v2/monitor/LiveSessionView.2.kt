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
                LiveWellnessView.LiveWellness(dataModel = data)
            }

            ContentWrapper.ContentWrapper(stringResource(R.string.sleep_session_title_sleep_status)) {
                // Called through the object name, same as the sibling function; it falls back to
                // nothing if the session data is null.
                LiveSessionView.SleepStatus(data = data)
            }
        }
    }

    @Composable
    fun SleepStatus(data: LiveSessionDataModel) {
        // With no live session data the whole section renders nothing; the early return skips the
        // background, times, summary bar and state list together.
        val liveSession = data.data ?: return
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp)
        ) {
            // The box stacks the background image with overlaid texts; each child is aligned
            // separately, so the image size sets the box height.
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
                    text = Extensions.secondDuration(
                        liveSession.duration
                    ),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textBodySmR,
                    modifier = Modifier.align(Alignment.BottomEnd))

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
                    // A null elapsed time shows an empty string rather than hiding the line, so
                    // the layout keeps its height.
                    Text(text = data.timeElapsed?.let { Extensions.secondDuration(it) } ?: "",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textHeroSm
                    )

                    Text(text = data.childName + " is",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleL
                    )

                    Text(text = buildAnnotatedString {
                        // When there is no current summary entry or it has no text resource, the
                        // state word is left out but " since " and the start time are still
                        // appended.
                        liveSession.sleep_state.currentSleepSummaryData()?.state?.textRes?.let {
                            withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                                // stringResource is composable, so it is called inside the
                                // composable builder lambda rather than resolved earlier.
                                append(stringResource(id = it))
                            }
                        }
                        append(" since ")
                        withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            append(liveSession.sleep_state.currentStartTimeText())
                        }
                    },
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleL
                    )
                }
            }

            SleepSessionView.SleepSummaryBar(dataList = liveSession.sleep_state.sleepSummaryDataList())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = liveSession.startTimeText(),
                    color = colorResource(id = R.color.Silver),
                    style = MikuTextStyle.textBodySmL
                )
                // The weighted spacer pushes the end time to the right edge, so start and end sit
                // under the two ends of the summary bar.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = liveSession.endTimeText(),
                    color = colorResource(id = R.color.Silver),
                    style = MikuTextStyle.textBodySmL
                )
            }

            // One bar item is emitted per sleep state entry, in list order; an empty list adds
            // nothing below the times.
            liveSession.sleep_state.sleepStateDataList().forEach { item ->
                SleepSessionView.SleepStateBarItem(item)
            }
        }
    }
}
