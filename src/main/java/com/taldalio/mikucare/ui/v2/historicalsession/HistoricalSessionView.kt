/*
 * Draws a sleep-history screen from a loaded HistoricalSessionDataModel. HistoricalSessionViewRoot
 * shows content only for a SUCCESS value. It then shows either the no-data view, or a scrolling
 * column with an optional summary card followed by one card per group of sessions. Every card goes
 * through HistoricalSessionItemView, which adds an optional uppercase title above ContentWrapper.
 * The single isLock flag is passed to every part: the summary shows lock icons and dashes under a
 * membership banner, and session rows get no select callback. The preview functions build sample
 * data by parsing JSON with Gson, using dates relative to the current time.
 */
package com.taldalio.mikucare.ui.v2.historicalsession

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.libs.utils.Extensions
import com.taldalio.mikucare.ui.v2.common.view.ContentWrapper
import com.taldalio.mikucare.ui.v2.common.view.SleepSessionView
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Groups the composables for the history screen, so callers reach them as HistoricalSessionView.X,
 * while the no-data view and previews stay top-level.
 */
object HistoricalSessionView {
    @Composable
    fun HistoricalSessionViewRoot(
        loadedValue: LoadedValue<HistoricalSessionDataModel, Error>,
        onSleepSessionSelect: (Int) -> Unit,
        onMikuMembershipClick: () -> Unit
    ) {
        // Any state other than SUCCESS draws nothing here, and the smart cast that lets the code
        // read loadedValue.value below depends on this early return.
        if (loadedValue !is LoadedValue.SUCCESS) return

        // Display content after data loading
        val historicalSessionList = loadedValue.value.historicalSessionList
        // Read once and passed to the summary, the banner and every session row, so the whole
        // screen is either locked or unlocked.
        val isLock = loadedValue.value.isLock
        when {
            // The empty view is shown only when there is neither a today_summary nor any
            // sleep_sessions entry; otherwise whichever parts are present are drawn below.
            historicalSessionList.today_summary == null && historicalSessionList.sleep_sessions.isNullOrEmpty() -> HistoricalSessionViewNoData()
            else ->  Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // The summary card passes a null title, so HistoricalSessionItemView skips both
                // the uppercase title text and the spacer that follows it.
                if (historicalSessionList.today_summary != null) HistoricalSessionItemView(null, stringResource(R.string.sleep_session_title_sleep_summary)) {
                    // The Box stacks the lock banner over the summary, and align(BottomCenter)
                    // pins it to the bottom edge; because the banner is declared after
                    // SleepSummary, it draws on top of it.
                    Box {
                        SleepSummary(historicalSessionList.today_summary, isLock)
                        if (isLock) {
                            // clickable comes first in the modifier chain, so the tap area
                            // includes the padding added after it and covers the whole visible
                            // banner.
                            Column(
                                modifier = Modifier
                                    .clickable {
                                        onMikuMembershipClick.invoke()
                                    }
                                    .background(colorResource(R.color.JetBlack))
                                    .padding(horizontal = 16.dp, vertical = 20.dp)
                                    .align(Alignment.BottomCenter),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.ic_sleep_locked),
                                    contentDescription = "",
                                    modifier = Modifier.size(30.dp)
                                )
                                Text(
                                    text = "Available with".uppercase(Locale.ROOT),
                                    color = colorResource(R.color.Silver),
                                    style = MikuTextStyle.textBodySmL,
                                )
                                Text(
                                    text = buildAnnotatedString {
                                        // The built text is "Miku ", then a space and the word
                                        // Membership, both in Cobalt, so two spaces separate the
                                        // words.
                                        append("Miku ")
                                        withStyle(SpanStyle(color = colorResource(R.color.Cobalt))) {
                                            append(" ")
                                            append("Membership")
                                        }
                                    },
                                    color = colorResource(R.color.PureWhite),
                                    style = MikuTextStyle.textBodyR,
                                )
                            }
                        }
                    }
                }
                // groupBy keeps keys in the order they first appear and keeps each list in its
                // original order, so cards follow the order of sleep_sessions. A null list gives
                // an empty map and no cards. Sessions with equal dateDuration() values share one
                // card, and that value becomes the card title.
                val groupedItems = historicalSessionList.sleep_sessions?.groupBy { it.dateDuration() }.orEmpty()
                groupedItems.forEach { (date, itemList) ->
                    HistoricalSessionItemView(date, stringResource(R.string.sleep_session_title_sleep_sessions)) {
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp))
                        {
                            // Rows are drawn in list order within one padded Column, with a
                            // divider between them.
                            itemList.forEachIndexed { index, item ->
                                // Locked sessions get no selection callback
                                SleepSessionView.SleepSessionHeader(item, isLock, if (isLock) null else onSleepSessionSelect)
                                // Skips the divider after the last row: with three rows, dividers
                                // follow index 0 and 1 but not 2.
                                if (index != itemList.size -1) {
                                    // A full-width 1dp Charcoal Box serves as the divider line.
                                    // The same pattern appears in SleepSummary.
                                    Box(
                                        modifier = Modifier
                                            .padding(vertical = 5.dp)
                                            .background(colorResource(R.color.Charcoal))
                                            .fillMaxWidth()
                                            .height(1.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out one summary: a row with an icon and the total-sleep value, a divider, then one bar
     * per sleep state. isLock decides whether real values or placeholders appear.
     */
    @Composable
    fun SleepSummary(todaySummary: TodaySummary, isLock: Boolean) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The lock icon replaces the total-sleep icon when isLock is true, matching the
                // dash shown for the value.
                Image(
                    painter = painterResource(id = if (isLock) R.drawable.ic_sleep_locked else R.drawable.ic_total_sleep),
                    contentDescription = "",
                    modifier = Modifier.size(30.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) lets the text column take the width left after the 30dp icon and 10dp
                // spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.sleep_session_total_sleep),
                        color = colorResource(R.color.Smoke),
                        style = MikuTextStyle.caption
                    )
                    // with(Extensions) brings the member extension secondDuration into scope for
                    // duration. When locked, the value is never formatted and a dash is shown
                    // instead.
                    Text(
                        text = if (isLock) "-" else with(Extensions) { todaySummary.duration.secondDuration() },
                        color = colorResource(R.color.PureWhite),
                        style = MikuTextStyle.button
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .padding(vertical = 5.dp)
                    .background(colorResource(R.color.Charcoal))
                    .fillMaxWidth()
                    .height(1.dp),
            )
            // One SleepStateBarItem is drawn per entry that sleepStateDataList() returns, and
            // isLock is passed to each bar.
            todaySummary.sleepStateDataList().forEach {
                SleepSessionView.SleepStateBarItem(it, isLock)
            }
        }
    }

    /**
     * Wraps any card content: the optional title is uppercased with Locale.ROOT, so the result
     * does not change with device language, and the card itself comes from ContentWrapper with the
     * given header.
     */
    @Composable
    fun HistoricalSessionItemView(title: String?, header: String, content: @Composable BoxScope.() -> Unit) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp))
        {
            // A null title draws neither the text nor its 10dp spacer, so untitled cards sit
            // directly under the padding.
            title?.let {
                Text(
                    text = it.uppercase(Locale.ROOT),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textBodyR
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            // The content lambda is passed unchanged with its BoxScope receiver, so callers build
            // their content in the scope ContentWrapper supplies.
            ContentWrapper.ContentWrapper(
                title = header,
                content = content
            )
        }
    }
}

/**
 * Shown when the list has neither a summary nor any sessions: a centered icon, heading, hint and
 * help line that fill the available space.
 */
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

        // Built like the banner text: "Need ", then a Cobalt space and "help?". No click handler
        // is attached here.
        Text(
            text = buildAnnotatedString {
                append("Need ")
                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.Cobalt)
                    )
                ) {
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

/**
 * Previews the unlocked screen, so real values and row callbacks apply, using sample data dated
 * around the current time.
 */
@Preview
@Composable
fun HistoricalSessionViewRootPreview() {
    // The current time is the reference, so the sample dates move with the day the preview is
    // rendered.
    val timeNow = DateTime.now()
    val historicalSessionList = mockHistoricalSessionList(dateTime = timeNow)
    HistoricalSessionView.HistoricalSessionViewRoot(
        loadedValue = LoadedValue.SUCCESS(
            HistoricalSessionDataModel(
                historicalSessionList,
                false
            )
        ),
        onSleepSessionSelect = {},
        onMikuMembershipClick = {})
}

// Sample sessions spanning the previous evening and the given day, for previews
fun mockHistoricalSessionList(dateTime: DateTime): HistoricalSessionList {
    // Only the date part is printed. The JSON below adds fixed times and a -04:00 offset, so the
    // first session starts on the evening before dateTime's day and the other three start on that
    // day.
    val format = DateTimeFormat.forPattern("yyyy-MM-dd")
    val day1Date = format.print(dateTime.minusDays(1))
    val day2Date = format.print(dateTime)

    // In the summary stats, the third values add to 16260 (5951 + 7089 + 3220), the same as
    // duration, and the second values add to 1.0 (0.366 + 0.436 + 0.198).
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
    // Gson fills HistoricalSessionList from the JSON keys, such as today_summary and
    // sleep_sessions, which the view then reads as properties with the same names.
    return Gson().fromJson(jsonString, HistoricalSessionList::class.java)
}
