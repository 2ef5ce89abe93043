package com.taldalio.mikucare.ui.v2.historicalsession

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.libs.LoadedValue
import com.taldalio.mikucare.libs.utils.Extensions
import com.taldalio.mikucare.ui.v2.common.view.ContentWrapper
import com.taldalio.mikucare.ui.v2.common.view.SleepSessionView
import java.util.Locale

object HistoricalSessionView {
    @Composable
    fun HistoricalSessionViewRoot(
        loadedValue: LoadedValue<HistoricalSessionDataModel, Error>,
        onSleepSessionSelect: (Int) -> Unit,
        onMikuMembershipClick: () -> Unit
    ) {
        // Only a SUCCESS value is drawn; loading and error states render nothing here, so any
        // placeholder for them must come from the caller.
        if (loadedValue !is LoadedValue.SUCCESS) return

        // Display content after data loading
        val historicalSessionList = loadedValue.value.historicalSessionList
        val isLock = loadedValue.value.isLock
        when {
            // A missing today_summary is the sole trigger for the empty view, even when
            // sleep_sessions holds entries, because the session list below is never reached.
            historicalSessionList.today_summary == null -> HistoricalSessionViewNoData()
            else ->  Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                HistoricalSessionItemView(null, stringResource(R.string.sleep_session_title_sleep_summary)) {
                    Box {
                        SleepSummary(historicalSessionList.today_summary, isLock)
                        // When locked, the membership prompt is stacked in the same Box and
                        // aligned to the bottom, covering the lower part of the summary instead of
                        // adding height.
                        if (isLock) {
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
                                        // The trailing space here plus the separate space appended
                                        // in the styled span leave two spaces between the words.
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
                // groupBy keeps the order in which each dateDuration key first appears, so the
                // groups follow the order of sleep_sessions. A null list yields no groups and no
                // session cards.
                val groupedItems = historicalSessionList.sleep_sessions?.groupBy { it.dateDuration() }.orEmpty()
                groupedItems.forEach { (date, itemList) ->
                    HistoricalSessionItemView(date, stringResource(R.string.sleep_session_title_sleep_sessions)) {
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp))
                        {
                            itemList.forEachIndexed { index, item ->
                                // Locked sessions get no selection callback
                                SleepSessionView.SleepSessionHeader(item, isLock, if (isLock) null else onSleepSessionSelect)
                                // A divider goes only between rows, not after the last, so a group
                                // of three sessions gets two dividers and a group of one gets
                                // none.
                                if (index != itemList.size -1) {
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

    @Composable
    fun SleepSummary(todaySummary: TodaySummary, isLock: Boolean) {
        Column(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(id = if (isLock) R.drawable.ic_sleep_locked else R.drawable.ic_total_sleep),
                    contentDescription = "",
                    modifier = Modifier.size(30.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.sleep_session_total_sleep),
                        color = colorResource(R.color.Smoke),
                        style = MikuTextStyle.caption
                    )
                    Text(
                        text = if (isLock) "-" else Extensions.secondDuration(todaySummary.duration),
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
            // Each state bar receives isLock as well, so locking applies to the per-state rows and
            // not only the total.
            todaySummary.sleepStateDataList().forEach {
                SleepSessionView.SleepStateBarItem(it, isLock)
            }
        }
    }

    @Composable
    fun HistoricalSessionItemView(title: String?, header: String, content: @Composable BoxScope.() -> Unit) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp))
        {
            title?.let {
                Text(
                    text = it.uppercase(Locale.ROOT),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textBodyR
                )
                // The spacer sits inside the let so that, with no title, the card starts directly
                // at the column padding.
                Spacer(modifier = Modifier.height(10.dp))
            }
            ContentWrapper.ContentWrapper(
                title = header,
                content = content
            )
        }
    }
}
