/*
 * Builds the Compose pieces of a subscription screen: a monthly/yearly billing-cycle toggle and a
 * selectable plan card. Neither composable keeps state of its own. The caller passes in the
 * current choice (isYearlySelected, selected, isYearly) and receives taps through the callbacks.
 * The caller must feed the new value back on recomposition for any highlight to move.
 */
package com.taldalio.mikucare.ui.v2.common.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType

/**
 * Stateless namespace grouping the composables so callers write
 * CarePlusView.CarePlusSubscribeItem(...).
 */
object CarePlusView {

    /**
     * Two equal-width segments inside one rounded dark bar. Tapping "monthly" reports false and
     * tapping "yearly" reports true, even when that segment is already chosen, so the callback
     * must tolerate repeated values.
     */
    @Composable
    fun CarePlusSubscribeBillingCycle(
        isYearlySelected: Boolean,
        onYearlySelected: (Boolean) -> Unit
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Aligned to End, so in a left-to-right layout the label sits above the yearly
            // segment, the right-hand half.
            Text(
                text = stringResource(id = R.string.care_plus_subscribe_best_value),
                modifier = Modifier.align(Alignment.End),
                color = colorResource(id = R.color.Apple),
                style = MikuTextStyle.textBodyR
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.Onyx)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The modifier chain places clickable first and padding last, so the whole padded
                // segment responds to taps, not just the text.
                Text(
                    text = stringResource(id = R.string.monthly).uppercase(),
                    modifier = Modifier
                        .clickable { onYearlySelected(false) }
                        .weight(1f)
                        .border(
                            1.dp,
                            colorResource(id = if (isYearlySelected) R.color.Onyx else R.color.Azure),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(vertical = 6.dp),
                    color = colorResource(id = R.color.PureWhite),
                    textAlign = TextAlign.Center,
                    style = MikuTextStyle.overline
                )
                Text(
                    text = stringResource(id = R.string.yearly).uppercase(),
                    modifier = Modifier
                        .clickable { onYearlySelected(true) }
                        .weight(1f)
                        .border(
                            1.dp,
                            colorResource(id = if (isYearlySelected) R.color.Azure else R.color.Onyx),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(vertical = 6.dp),
                    color = colorResource(id = R.color.PureWhite),
                    textAlign = TextAlign.Center,
                    style = MikuTextStyle.overline
                )
            }
        }
    }

    /**
     * One plan card. The selected flag comes from the caller, and tapping the card hands back this
     * card's subscribeType. The caller decides whether that makes it selected.
     */
    @Composable
    fun CarePlusSubscribeItem(
        price: String,
        priceSaved: String?,
        selected: Boolean,
        isYearly: Boolean,
        subscribeType: SubscribeType,
        onSubscribeTypeSelected: (SubscribeType) -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSubscribeTypeSelected(subscribeType) }
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(id = R.color.Onyx))
                .border(
                    1.dp,
                    colorResource(id = if (selected) R.color.Azure else R.color.Onyx),
                    RoundedCornerShape(10.dp)
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is the plan title alone when there is no video option. When there is
            // one, it is the title, then " + ", then the video option text. Only the video option
            // part takes subscribeType.color, and the rest inherits PureWhite from the Text below.
            val title = buildAnnotatedString {
                append(stringResource(id = subscribeType.title))
                // This null check is what lets videoOption be passed to stringResource as a
                // non-null resource id inside the styled block.
                if (subscribeType.videoOption != null) {
                    append(" + ")
                    withStyle(
                        SpanStyle(
                            color = colorResource(id = subscribeType.color)
                        )
                    ) {
                        append(stringResource(id = subscribeType.videoOption))
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                // The weight gives the title all remaining width, so the 28dp checkmark, shown
                // only when selected, sits at the trailing edge without shifting the title.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textSubtitleM
                )

                if (selected) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_checkmark),
                        contentDescription = "",
                        modifier = Modifier.size(28.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Bottom alignment and the 4dp bottom padding on the smaller texts keep the suffix and
            // savings note level with the base of the larger price text.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = price,
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textHeaderM
                )
                // The unit follows isYearly, not the card's selection. The price string is shown
                // exactly as the caller formatted it.
                Text(
                    modifier = Modifier.padding(bottom = 4.dp),
                    text = "/" + stringResource(id = if (isYearly) R.string.year else R.string.month),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textBodyL
                )

                // The savings note appears only when priceSaved is non-null. The value is inserted
                // as the format argument of the save string resource, in the same Apple green used
                // for the "best value" label.
                if (priceSaved != null) {
                    Text(
                        modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                        text = stringResource(id = R.string.care_plus_subscribe_save, priceSaved),
                        color = colorResource(id = R.color.Apple),
                        style = MikuTextStyle.textBodyL
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The plan description comes from subscribeType and is shown in muted Silver under the
            // price row.
            Text(
                text = stringResource(id = subscribeType.description),
                color = colorResource(id = R.color.Silver),
                style = MikuTextStyle.textBodyR
            )
        }
    }
}
