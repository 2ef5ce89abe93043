/*
 * Draws a sleep session's parts with Jetpack Compose: a stacked bar splitting the session by sleep
 * state, a header row for one session, and a per-state row with a progress bar and a percentage
 * label. The lock flag blanks durations and percentages and greys the bar, while state names and
 * colours still show. Each composable reads only its arguments, and the state row also reads two
 * widths it measures itself.
 */
package com.taldalio.mikucare.ui.v2.common.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.utils.Extensions.secondDuration
import com.taldalio.mikucare.libs.utils.Extensions.toPercent
import com.taldalio.mikucare.ui.v2.common.model.SleepSession
import com.taldalio.mikucare.ui.v2.common.model.SleepStateData
import com.taldalio.mikucare.ui.v2.common.model.SleepSummaryData

object SleepSessionView {
    /**
     * Each entry becomes one coloured segment whose width is proportional to its value among the
     * drawn entries. For example, values 120, 60 and 0 give two segments at two thirds and one
     * third.
     */
    @Composable
    fun SleepSummaryBar(sleepSummaryData: List<SleepSummaryData>) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            sleepSummaryData.forEach {
                // Compose rejects a weight that is not positive, so zero or negative values are
                // skipped and not given a segment.
                if (it.value.toFloat() > 0f) Box(
                    modifier = Modifier
                        .weight(it.value.toFloat())
                        .background(colorResource(id = it.state.colorRes)), contentAlignment = Alignment.TopStart
                ) {
                    // The segment Box has no height modifier of its own, so its height comes from
                    // this empty text.
                    Text(text = "")

                }
            }
        }
    }

    /**
     * The click handler is attached even when the listener is null; the tap then does nothing. The
     * disclosure arrow only appears when a listener exists.
     */
    @Composable
    fun SleepSessionHeader(sleepSession: SleepSession, isLock: Boolean = false, clickListener: ((session_id: Int) -> Unit)? = null) {
        Row(
            modifier = Modifier.clickable {
                clickListener?.invoke(sleepSession.session_id)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(
                    id =
                    if (isLock) {
                        R.drawable.ic_sleep_locked
                    } else {
                        // When unlocked, the icon, label text and label colour all come from the
                        // same sleepType() result.
                        sleepSession.sleepType().iconRes
                    }
                ),
                contentDescription = "",

                modifier = Modifier.size(30.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(id = sleepSession.sleepType().textRes),
                    color = colorResource(id = sleepSession.sleepType().colorRes),
                    style = MikuTextStyle.caption
                )
                // Locked sessions show a dash here and an empty time range on the right.
                Text(
                    text = if (isLock) "-" else sleepSession.duration.secondDuration(),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.button
                )
            }
            Text(
                text = if (isLock) "" else sleepSession.timeDuration(),
                color = colorResource(id = R.color.Fossil),
                style = MikuTextStyle.textBodySmR
            )
            // apply is used here only as a null check, so the spacer and arrow are added only when
            // a listener was passed.
            clickListener?.apply {
                Spacer(modifier = Modifier.width(20.dp))
                Icon(
                    painter = painterResource(
                        id =
                        R.drawable.ic_disclosure_indicator
                    ),
                    contentDescription = "",
                    tint = colorResource(id = R.color.PureWhite)
                )
            }

        }
    }


    /**
     * percentUIValue is used as a fraction, with 1 meaning a full bar, both for the weights and
     * for positioning the label.
     */
    @Composable
    fun SleepStateBarItem(sleepStateData: SleepStateData, isLock : Boolean = false) {
        // Bar width in pixels. It is set once, from the first non-zero size, and later resizes are
        // ignored.
        var boxWidth by remember {
            mutableStateOf(0)
        }
        // Label width in pixels. On the first layout both widths are zero, so the label's start
        // padding is zero and this records the bare text width. Later sizes include the padding,
        // which is why only the first value is kept.
        var indexWidth by remember {
            mutableStateOf(0)
        }
        Column(modifier = Modifier.padding(top = 10.dp)) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = sleepStateData.state.textRes).uppercase(),
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.Fossil),
                    style = MikuTextStyle.caption
                )
                Text(
                    text = if (isLock) "" else sleepStateData.value.secondDuration(),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.caption
                )
            }
            Box(
                modifier = Modifier
                    .onSizeChanged {
                        if (it.width != 0 && boxWidth == 0) {
                            boxWidth = it.width
                        }
                    }
                    .height(15.dp)
                    .fillMaxWidth(), contentAlignment = Alignment.TopStart
            ) {

                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The filled part takes weight p, and the grey remainder takes 1 − p. For p =
                    // 0.3 that gives 30% coloured and 70% Charcoal.
                    if (!isLock && sleepStateData.percentUIValue.toFloat() > 0f) {
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .weight(sleepStateData.percentUIValue.toFloat())
                                .background(colorResource(id = sleepStateData.state.colorRes))
                        )
                    }
                    // The remainder is dropped at p ≥ 1 because its weight would not be positive.
                    // When locked, it fills the whole bar with weight 1 and no coloured part is
                    // drawn.
                    if (isLock || sleepStateData.percentUIValue.toFloat() < 1f) Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(if (isLock) 1f else 1f - sleepStateData.percentUIValue.toFloat())
                            .background(colorResource(id = R.color.Charcoal))
                    )
                }
                val density = LocalDensity.current
                Text(
                    text = if (isLock) "" else " " + sleepStateData.percentUIValue.toPercent(),
                    modifier = Modifier
                        .fillMaxHeight()
                        .onSizeChanged {
                            if (it.width != 0 && indexWidth == 0) {
                                indexWidth = it.width
                            }
                        }
                        .wrapContentWidth()
                        .padding(
                            // place the label at the end of the filled part, but keep it inside the bar
                            start = with(density) {
                                // The smaller value wins: either the end of the fill, or the last
                                // position where the label still fits inside the bar. With a 300
                                // px bar and a 60 px label, p = 0.5 gives min(240, 150) = 150 px,
                                // while p = 0.9 gives min(240, 270) = 240 px, so the label ends
                                // flush with the bar.
                                minOf(
                                    boxWidth.toDp() - indexWidth.toDp(),
                                    (boxWidth * sleepStateData.percentUIValue).toInt().toDp()
                                )
                            }
                        ),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.overline
                )
            }
        }
    }

}
