/*
 * Defines two row composables for a membership cancellation flow, plus a preview of the root
 * screen. The step-one row is display-only: a silver checkmark beside silver body text. The
 * step-two row is a tappable option whose text colour and trailing checkmark follow the caller's
 * selected flag. That row keeps no state, so the caller must recompose it with a new flag after
 * the click callback runs.
 */
@file:JvmName("CancelMembershipViewKt")

package com.taldalio.mikucare.ui.v2.cancelmembership

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

@Composable
fun CancelMembershipStep1Item(text: String) {
    // The 50dp minimum height keeps even a single short line at least that tall, while
    // wrapContentHeight lets longer wrapped text grow the row.
    Row(
        modifier = Modifier
            .wrapContentHeight()
            .defaultMinSize(minHeight = 50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        Icon(
            painter = painterResource(id = R.drawable.checkmark),
            contentDescription = "",
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 0.dp)
                .size(22.dp),
            tint = colorResource(id = R.color.Silver)
        )

        Text(
            text = text,
            modifier = Modifier
                .padding(top = 1.dp),
            color = colorResource(id = R.color.Silver),
            style = MikuTextStyle.textBodyM
        )
    }
}

@Composable
fun CancelMembershipStep2Item(
    text: String,
    selected: Boolean,
    clickListener: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickable {
                // Clickable comes before padding in the chain, so the 16dp vertical padding is
                // part of the tap area too.
                clickListener()
            }
            .wrapContentHeight()
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        Text(
            text = text,
            color = colorResource(id = if (selected) R.color.Azure else R.color.PureWhite),
            style = MikuTextStyle.textBodyR
        )

        // The weighted spacer takes the row's leftover width and sits between the text and the
        // icon.
        Spacer(modifier = Modifier.weight(1f))

        // Unselected rows show PureWhite text and compose no icon at all.
        if (selected) {
            Icon(
                painter = painterResource(id = R.drawable.blue_checkmark),
                contentDescription = "",
                modifier = Modifier.size(16.dp),
                tint = colorResource(id = R.color.Azure)
            )
        }
    }
}

@Preview
@Composable
fun CancelMembershipRootPreview() {
    // The preview passes a default-constructed data model and seven no-op lambdas, so taps in the
    // preview do nothing.
    CancelMembershipView.CancelMembershipRoot(
        CancelMembershipDataModel(),
        {},
        {},
        {},
        {},
        {},
        {},
        {}
    )
}
