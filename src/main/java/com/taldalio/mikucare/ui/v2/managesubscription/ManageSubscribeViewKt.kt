/*
 * Compose pieces for a subscription-management screen: a rounded card that summarises one plan, a
 * tappable cancel-membership row and a design-time preview of the whole screen. The card builds
 * its heading from the resources on SubscribeType and shows payment and status from the plain
 * arguments it receives. The composables hold no state of their own, and every click is passed
 * straight to a caller-supplied lambda. The preview renders
 * ManageSubscribeView.ManageSubscribeRoot with a default data model.
 */
package com.taldalio.mikucare.ui.v2.managesubscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType

/**
 * Card for one subscription: title with optional coloured video option, description, divider, then
 * payment and status columns, and the switch to yearly when switchToYearlyAndSave is set. isYear
 * is accepted but not read here.
 */
@Composable
fun ManageSubscribeItem(
    isYear: Boolean,
    subscribeType: SubscribeType,
    payment: String,
    status: String?,
    isActive: Boolean,
    switchToYearlyAndSave: String?,
    switchToYearlyClick: () -> Unit
) {
    // Clip comes before background so the Onyx fill gets the 10dp rounded corners, and the padding
    // after it insets the content inside that fill.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.Onyx))
            .padding(16.dp)
    ) {
        // The title and video option form one annotated string so that only the option takes the
        // plan's colour; a title T with option V reads "T + V", with only V coloured.
        val text = buildAnnotatedString {
            append(stringResource(subscribeType.title))
            // With a null videoOption only the title is appended, and no " + " separator appears.
            subscribeType.videoOption?.let {
                append(" + ")
                withStyle(SpanStyle(color = colorResource(subscribeType.color))) {
                    append(stringResource(it))
                }
            }
        }
        Text(
            text,
            color = colorResource(R.color.PureWhite),
            style = MikuTextStyle.textHeaderM,
        )
        Text(
            stringResource(subscribeType.description),
            color = colorResource(R.color.Silver),
            style = MikuTextStyle.textBodyR,
        )

        // The vertical padding wraps the 1dp height, so the divider gets 8dp of space above and
        // below; the background comes after height, so only the 1dp line is filled.
        Box(
            modifier = Modifier
                .padding(vertical = 8.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(colorResource(R.color.Silver))
        )

        Row(modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Both columns use weight 1f, so Payment and Status split the row width equally.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Payment",
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textBodyM,
                )
                Text(
                    payment,
                    color = colorResource(R.color.Silver),
                    style = MikuTextStyle.textBodyR,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Status",
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textBodyM,
                )
                // With a non-null status the badge follows isActive (ACTIVE on Apple, INACTIVE on
                // Silver); with a null status it shows INACTIVE even when isActive is true.
                status?.let {
                    Text(
                        text = if (isActive) "ACTIVE" else "INACTIVE",
                        color = colorResource(R.color.PureWhite),
                        style = MikuTextStyle.textBodySmM,
                        modifier = Modifier
                            .background(colorResource(if (isActive) R.color.Apple else R.color.Silver))
                            .padding(horizontal = 2.dp)

                    )
                } ?: Text(
                    text = "INACTIVE",
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textBodySmM,
                    modifier = Modifier
                        .background(colorResource(R.color.Silver))
                        .padding(horizontal = 2.dp)

                )

                // The raw status text appears under the badge only when it is non-null.
                status?.let {
                    Text(
                        it,
                        color = colorResource(R.color.Silver),
                        style = MikuTextStyle.textBodyR,
                    )
                }

            }
        }

        // The button appears only when switchToYearlyAndSave is non-null and uses that string as
        // its label.
        switchToYearlyAndSave?.let {
            TextButton(onClick = switchToYearlyClick) {
                Text(it, color = colorResource(R.color.Apple), style = MikuTextStyle.textBodyM)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Full-width row labelled "Cancel Membership" with a disclosure arrow at the end, and the whole
 * row calls clickListener.
 */
@Composable
fun CancelMembership(clickListener:() -> Unit){
    // Clickable sits inside the outer 2dp padding but before clip, so the touch area excludes that
    // gap and the ripple is not clipped to the 3dp corners; the 16dp padding lies inside the Onyx
    // fill.
    val modifier: Modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp)
        .clickable(onClick = clickListener)
        .clip(RoundedCornerShape(3.dp))
        .background(colorResource(R.color.Onyx))
        .padding(16.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            "Cancel Membership",
            color = colorResource(R.color.Flamingo),
            style = MikuTextStyle.textSubtitleR
        )
        // The weighted spacer takes the leftover width and pushes the icon to the far edge.
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            painter = painterResource(id = R.drawable.ic_disclosure_indicator),
            contentDescription = "",
            tint = colorResource(R.color.PureWhite)
        )
    }
}

/**
 * Renders the full screen with a default ManageSubscribeDataModel, and every callback is a no-op,
 * so taps in the preview do nothing.
 */
@Preview
@Composable
fun ManageSubscribeRootPreview(
){
    ManageSubscribeView.ManageSubscribeRoot(
        ManageSubscribeDataModel(),
        onSelectClick ={},
        onSubscribeTypeSelected ={},
        switchToYearlyClick ={},
        onManageAccountClick ={},
        onYearlySelected ={},
        cancelMembershipListener ={},
        onDismissError ={}
    )
}
