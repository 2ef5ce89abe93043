/*
 * Renders the detail screen for one sleep session in Jetpack Compose. The root composable takes a
 * LoadedValue and draws only when it holds a SUCCESS. The unwrapped DetailedSleepSession then
 * feeds a shared session header, a right-aligned row of efficiency and onset values, a one-dp
 * divider, and one state bar per entry of its sleep state list. A top-level composable drives the
 * root with a session that mockDetailedSleepSession parses with Gson from an inline JSON literal.
 */
package com.taldalio.mikucare.ui.v2.historicalsession.detailedsleepsession

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.ui.v2.common.view.SleepSessionView

object DetailedSleepSessionView {

    @Composable
    fun DetailedSleepSessionViewRoot(
        loadedValue: LoadedValue<DetailedSleepSession, out Error>,
        modifier: Modifier = Modifier,
    ) {
        // Any state other than SUCCESS, such as loading or an error, returns early, so nothing at
        // all is drawn for it, not even a placeholder.
        val detailedSleepSession =
            (loadedValue as? LoadedValue.SUCCESS)?.value ?: return
        Column(modifier) {
            SleepSessionView.SleepSessionHeader(
                sleepSession = detailedSleepSession.sleepSession(),
            )
            // Arrangement.End pushes both key-value columns to the right edge, with a fixed 25 dp
            // gap between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                DetailedSleepSessionHeaderKeyValueView(
                    key = stringResource(R.string.sleep_session_efficiency),
                    value = detailedSleepSession.efficiency(),
                )
                Spacer(modifier = Modifier.width(25.dp))
                DetailedSleepSessionHeaderKeyValueView(
                    key = stringResource(R.string.sleep_session_onset),
                    value = detailedSleepSession.onset(),
                )
            }
            // Padding comes before background, so the 8 dp above and below stays transparent and
            // only the 1 dp line inside it is painted Charcoal.
            Box(
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .background(colorResource(id = R.color.Charcoal))
                    .fillMaxWidth()
                    .height(1.dp)
            )
            // Bars are emitted in list order, one per element, and stack vertically inside the
            // Column; an empty list leaves only the header, value row and divider.
            detailedSleepSession.sleep_state.sleepStateDataList().forEach {
                SleepSessionView.SleepStateBarItem(
                    sleepStateData = it,
                )
            }
        }
    }

    /**
     * Stacks a caption-styled label over a brighter value, both right-aligned; it only lays out
     * the two strings and does no formatting of its own.
     */
    @Composable
    fun DetailedSleepSessionHeaderKeyValueView(key: String, value: String) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = key,
                color = colorResource(id = R.color.Fossil),
                style = MikuTextStyle.caption,
            )
            Text(
                text = value,
                color = colorResource(id = R.color.PureWhite),
                style = MikuTextStyle.textBodySmM,
            )
        }
    }
}

/**
 * Wraps the mock session in SUCCESS so the root passes its early-return check and draws the full
 * layout.
 */
@Composable
fun DetailedSleepSessionViewRootPreview() {
    DetailedSleepSessionView.DetailedSleepSessionViewRoot(
        loadedValue = LoadedValue.SUCCESS(mockDetailedSleepSession()),
    )
}

/**
 * Builds a fixed DetailedSleepSession by letting Gson map the JSON keys onto fields of that class
 * by reflection; trimIndent only strips the common leading whitespace of the literal before
 * parsing.
 */
fun mockDetailedSleepSession(): DetailedSleepSession {
    val detailedSleepSession = Gson().fromJson(
        """
            {
              "session_id": 352,
              "start_time": "2023-03-20T18:45:22-04:00",
              "wake_time": "2023-03-21T00:53:22-04:00",
              "sleep_type": "night",
              "sleep_onset": 2509,
              "duration": 25599,
              "sleep_quality": 100.00,
              "sleep_state": {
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
              },
              "avg_bpm": 22.0,
              "avg_lux": 3803,
              "avg_temp": 40.5,
              "avg_humid": 60.2
            }
        """.trimIndent(),
        DetailedSleepSession::class.java
    )
    return detailedSleepSession
}
