package com.taldalio.mikucare.ui.v2.historicalsession

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.LoadedValue

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

@Composable
fun HistoricalSessionViewNoData() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Image(
            modifier = Modifier.size(65.dp),
            painter = painterResource(id = R.drawable.ic_info_blue_dot),
            contentDescription = "",
        )

        Text(
            modifier = Modifier.padding(16.dp),
            text = "No Sleep History Recorded",
            style = MikuTextStyle.textHeaderL,
            color = colorResource(id = R.color.PureWhite)
        )
        Text(
            text = "To see sleep data, track your child’s next sleep session using your Miku Monitor.",
            style = MikuTextStyle.textSubtitleR,
            color = colorResource(id = R.color.Smoke)
        )

        Spacer(modifier = Modifier.height(56.dp))

        Text(
            text = buildAnnotatedString {
                append("Need ")
                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.Cobalt)
                    )
                ) {
                    // The space sits inside the styled span, so the gap after "Need " is doubled
                    // and the extra one takes the Cobalt color.
                    append(" ")
                    append("help?")
                }
            },
            style = MikuTextStyle.textBodyR,
            color = colorResource(id = R.color.Smoke)
        )

    }

}

@Preview
@Composable
fun HistoricalSessionViewNoDataPreview() {
    HistoricalSessionViewNoData()
}

@Preview
@Composable
fun HistoricalSessionViewRootPreview() {
    val timeNow = DateTime.now()
    // Dates are built from the current time so the preview always shows recent days.
    val historicalSessionList = mockHistoricalSessionList(dateTime = timeNow)
    HistoricalSessionView.HistoricalSessionViewRoot(
        loadedValue = LoadedValue.SUCCESS(
            HistoricalSessionDataModel(
                historicalSessionList,
                false
            )
        ),
        onClick = {},
        onTabClick = {})
}

// Sample sessions spanning the previous evening and the given day, for previews
fun mockHistoricalSessionList(dateTime: DateTime): HistoricalSessionList {
    val format = DateTimeFormat.forPattern("yyyy-MM-dd")
    // Day 1 is the day before dateTime, so the first night session starts the evening before and
    // its 33120 s (9.2 h) runs into day 2, ending around 05:43.
    val day1Date = format.print(dateTime.minusDays(1))
    val day2Date = format.print(dateTime)

    // Offsets are fixed at -04:00 while the dates come from the caller's DateTime, so a preview
    // run in another zone still parses but places sessions at shifted local times.
    val jsonString = """
        {
            "today_summary": {
                "duration": 16260,
                "stats": [
                    [1, 0.366, 5951],
                    [3, 0.436, 7089],
                    [4, 0.198, 3220]
                ]
            },
            "sleep_sessions": [
                {
                    "session_id": 352,
                    "duration": 33120,
                    "sleep_type": "night",
                    "start_time": "${day1Date}T20:31:20-04:00"
                },
                {
                    "session_id": 353,
                    "sleep_type": "night",
                    "duration": 10860,
                    "start_time": "${day2Date}T04:15:13-04:00"
                },
                {
                    "session_id": 354,
                    "sleep_type": "day",
                    "duration": 5460,
                    "start_time": "${day2Date}T12:08:35-04:00"
                },
                {
                    "session_id": 355,
                    "sleep_type": "night",
                    "duration": 3480,
                    "start_time": "${day2Date}T15:34:48-04:00"
                }
            ]
        }
    """.trimIndent()
    // Gson maps the snake_case keys only if HistoricalSessionList declares matching field names or
    // annotations; unmatched keys are left at default values instead of failing.
    return Gson().fromJson(jsonString, HistoricalSessionList::class.java)
}
