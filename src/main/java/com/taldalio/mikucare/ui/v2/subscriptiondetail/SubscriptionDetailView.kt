/*
 * Renders a scrollable subscription-detail screen in Jetpack Compose from a
 * SubscriptionDetailDataModel: a coloured plan header, an activation line, then a stack of card
 * rows whose presence depends on the model's flags. Every row is a SubscriptionDetailItem, a card
 * that puts a header composable on the left and a body composable on the right. The root keeps no
 * state of its own. Taps go to caller-supplied lambdas, and the error dialog stays on screen for
 * as long as the model's displayError flag is true, so the caller must clear that flag in
 * onDismissError. A preview draws the root with a default model and no-op callbacks.
 */
package com.taldalio.mikucare.ui.v2.subscriptiondetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

/**
 * Namespace for the screen's public entry point; the row helper and preview live at file level
 * outside it.
 */
object SubscriptionDetailView {
    /**
     * Stateless: every visible choice comes from dataModel, and every action is reported through
     * the four lambdas, so the caller must hand in a new model to change what is shown.
     */
    @Composable
    fun SubscriptionDetailRoot(
        dataModel: SubscriptionDetailDataModel,
        switchToYearlyClick: () -> Unit,
        cancelMembershipClick: () -> Unit,
        upgradeClick: () -> Unit,
        onDismissError: () -> Unit
    ) {
        // verticalScroll is applied before background and padding, so the charcoal fill and the
        // 28/16 dp insets belong to the scrolled content and move with the rows.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .background(colorResource(id = R.color.Charcoal))
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Builds the title from the base subscribe string plus one styled suffix. The suffix
            // is the unlimited string in Ginger when isUnlimitedSelected, otherwise the 30 string
            // in Cobalt. The leading space sits inside the styled span, so it takes the same
            // colour.
            val headerString = buildAnnotatedString {
                append(stringResource(R.string.care_plus_subscribe_care_plus))
                if (dataModel.isUnlimitedSelected) {
                    withStyle(style = SpanStyle(color = colorResource(id = R.color.Ginger))) {
                        append(" ")
                        append(stringResource(R.string.care_plus_subscribe_unlimited))
                    }
                } else {
                    withStyle(style = SpanStyle(color = colorResource(id = R.color.Cobalt))) {
                        append(" ")
                        append(stringResource(R.string.care_plus_subscribe_30))
                    }
                }
            }
            Text(
                text = headerString,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colorResource(id = R.color.PureWhite),
                style = MikuTextStyle.textSubheaderM
            )
            // A null activeSince becomes an empty Text, so the slot stays in the layout instead of
            // being removed.
            Text(
                text = dataModel.activeSince ?: "",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colorResource(id = R.color.Silver),
                style = MikuTextStyle.textBodyR
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Status row: isActive picks both the label (ACTIVE/INACTIVE) and its badge colour
            // (Apple/Flamingo). No onClick is passed, so the default empty lambda runs on tap.
            SubscriptionDetailItem(
                headerText = {
                    Text(
                        text = "Status",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleR
                    )
                },
                bodyText = {
                    Text(
                        text = if (dataModel.isActive) "ACTIVE" else "INACTIVE",
                        modifier = Modifier
                            .background(
                                color = colorResource(
                                    id = if (dataModel.isActive) R.color.Apple else R.color.Flamingo
                                )
                            )
                            .padding(horizontal = 2.dp),
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textBodySmM
                    )
                }
            )
            // Payment text is passed straight through from the model with no null fallback, unlike
            // the other model strings here.
            SubscriptionDetailItem(
                headerText = {
                    Text(
                        text = "Payment",
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubtitleR
                    )
                },
                bodyText = {
                    Text(
                        text = dataModel.payment,
                        color = colorResource(id = R.color.Silver),
                        style = MikuTextStyle.textSubtitleR
                    )
                }
            )
            // Next Payment appears only for active subscriptions; a null nextPayment renders as an
            // empty string.
            if (dataModel.isActive) {
                SubscriptionDetailItem(
                    headerText = {
                        Text(
                            text = "Next Payment",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    bodyText = {
                        Text(
                            text = dataModel.nextPayment ?: "",
                            color = colorResource(id = R.color.Silver),
                            style = MikuTextStyle.textSubtitleR
                        )
                    }
                )
            }
            // Offered only while the yearly plan is not selected. The green suffix comes from
            // switchToYearlyAndSave; when that is null, only the space is appended after the
            // label.
            if (!dataModel.isYearSelected) {
                SubscriptionDetailItem(
                    headerText = {
                        val headerString = buildAnnotatedString {
                            append("Switch to Yearly")
                            withStyle(style = SpanStyle(color = colorResource(id = R.color.Apple))) {
                                append(" ")
                                append(dataModel.switchToYearlyAndSave ?: "")
                            }
                        }
                        Text(
                            text = headerString,
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    bodyText = {
                        Text(
                            text = "Need a full year of support? Save 25% by transitioning to yearly. If you have already paid for the current months, that payment amount will be reduced from the yearly payment. ",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    onClick = switchToYearlyClick
                )
            }
            // Upgrade row is hidden once the unlimited plan is selected, because there is no
            // higher tier to move to.
            if (!dataModel.isUnlimitedSelected) {
                SubscriptionDetailItem(
                    headerText = {
                        Text(
                            text = "How to upgrade",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    bodyText = {
                        Text(
                            text = "Upgrading is easy! Contact Miku using the chat feature. Upgrading is free and discounted based on existing payments.",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    onClick = upgradeClick
                )
            }
            // Cancelling is offered only while isActive is true, the same condition as the Next
            // Payment row.
            if (dataModel.isActive) {
                SubscriptionDetailItem(
                    headerText = {
                        Text(
                            text = "Cancel Membership",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    bodyText = {
                        Text(
                            text = "We are sorry to see you cancel. For current members with a plan size over 30GB, cancel at any time through live support. Terms and conditions based on the original agreement will be applied at the moment of cancellation. Termination of service will be at the end of the current billing cycle.",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubtitleR
                        )
                    },
                    onClick = cancelMembershipClick
                )
            }
        }
        // Placed after the Column so it overlays the whole screen. Both an outside dismiss and the
        // button call onDismissError, and the dialog only goes away once the caller sets
        // displayError to false.
        if (dataModel.displayError) {
            AlertDialog(
                onDismissRequest = onDismissError,
                confirmButton = { Button(onClick = onDismissError) { Text(text = "Dismiss") } },
                title = { Text(text = "") },
                text = { Text(text = "This feature is not yet available. Please reach out to support for help.") })
        }

    }
}

/**
 * Card row used for every entry. Modifier order matters here: the 2 dp outer padding comes before
 * clickable, so the gap between cards is not tappable. Clip and the Onyx background come next, and
 * the final 16 dp padding lies inside the painted card.
 */
@Composable
private fun SubscriptionDetailItem(
    headerText: @Composable RowScope.() -> Unit,
    bodyText: @Composable RowScope.() -> Unit,
    onClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onClick)
            .clip(shape = RoundedCornerShape(3.dp))
            .background(color = colorResource(id = R.color.Onyx))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both slots are invoked with this RowScope as receiver, so the caller's lambdas could use
        // Row-only modifiers such as weight or align.
        headerText.invoke(this)
        // The weight-1 spacer takes all leftover width, pushing the body flush to the right edge.
        // For example, "Status" sits at the left while the ACTIVE badge sits at the right.
        Spacer(
            modifier = Modifier.weight(weight = 1f)
        )
        bodyText.invoke(this)
    }
}

/**
 * Depends on SubscriptionDetailDataModel() being constructible from defaults. The four lambdas map
 * by position to switch-to-yearly, cancel, upgrade and dismiss-error.
 */
@Composable
@Preview(device = Devices.NEXUS_6, showBackground = true)
fun SubscriptionDetailRootPreview() {
    SubscriptionDetailView.SubscriptionDetailRoot(
        SubscriptionDetailDataModel(),
        {}, {}, {}, {}
    )
}
