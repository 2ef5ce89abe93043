/*
 * Renders the manage-membership screen for a device, driven by a single ManageSubscribeDataModel.
 * One entry composable picks between three kinds of screen: platform-specific notices, an owner
 * screen that can change or cancel the plan, and a read-only screen for non-owners. The
 * composables keep no state of their own besides scroll position. Every user action is forwarded
 * through lambdas the caller passes in, so the caller must update the data model for the screen to
 * change. Whenever the model's displayError flag is set, an error dialog is layered over whichever
 * branch is shown.
 */
package com.taldalio.mikucare.ui.v2.managesubscription

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.ui.v2.careplussubscription.CarePlusSubscribeSelectionDataModel
import com.taldalio.mikucare.ui.v2.careplussubscription.ManageOnIos
import com.taldalio.mikucare.ui.v2.careplussubscription.ManageOnWeb
import com.taldalio.mikucare.ui.v2.careplussubscription.SubscribeType
import com.taldalio.mikucare.ui.v2.common.view.CarePlusView

/**
 * Groups the screen's composables; the object declares no fields, so it only namespaces the entry
 * composable and its two branch screens.
 */
object ManageSubscribeView {

    /**
     * Entry point that routes on the model. The platform string is checked before ownership, so an
     * iOS or web subscription shows its notice even for an owner, and onManageAccountClick is
     * reachable only in the web case. The plan-switching, selection and cancellation callbacks
     * reach only the owner screen.
     */
    @Composable
    fun ManageSubscribeRoot(
        dataModel: ManageSubscribeDataModel,
        switchToYearlyClick: () -> Unit,
        onSelectClick: () -> Unit,
        onYearlySelected: (Boolean) -> Unit,
        onSubscribeTypeSelected: (SubscribeType) -> Unit,
        cancelMembershipListener: () -> Unit,
        onManageAccountClick: () -> Unit,
        onDismissError: () -> Unit
    ) {
        // The comparison is exact and case-sensitive; any other value, including null, falls
        // through to the ownership check.
        if (dataModel.subscriptionPlatform == "ios") {
            ManageOnIos()
        } else if (dataModel.subscriptionPlatform == "web") {
            ManageOnWeb(onManageAccountClick)
        } else if (dataModel.carePlusSubscribeSelectionDataModel?.isDeviceOwner == true) {
            // Reached only when isDeviceOwner is exactly true; a null selection model or a null or
            // false flag drops to the non-owner screen below.
            ManageSubscribeOwnerRoot(
                dataModel, switchToYearlyClick, onSelectClick,
                onYearlySelected, onSubscribeTypeSelected, cancelMembershipListener
            )
        } else {
            // Also the fallback when carePlusSubscribeSelectionDataModel is null, so a missing
            // selection model never exposes the change or cancel controls.
            ManageSubscribeNonOwnerRoot(dataModel)
        }

        // Checked after the branch rather than inside it, so the dialog can appear over any of the
        // four screens.
        if (dataModel.displayError) {
            // Both dismissing from outside and tapping OK call onDismissError; the dialog stays up
            // until the caller clears displayError in the model.
            AlertDialog(
                onDismissRequest = onDismissError,
                confirmButton = {
                    Button(onClick = onDismissError) { Text("OK") }
                },
                title = { Text("We couldn't process your request.") },
                text = { Text("Please try again. If the problem persists, please contact our support team on the app.") }
            )
        }
    }

    /**
     * Read-only view for someone who is not the device owner: it shows the current plan, its
     * status and a notice, and it takes no callbacks and offers no actions.
     */
    @Composable
    fun ManageSubscribeNonOwnerRoot(dataModel: ManageSubscribeDataModel) {
        // The background is applied before the padding, so the charcoal fill reaches the screen
        // edges while the content is inset by 28dp horizontally and 16dp vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .background(colorResource(id = R.color.Charcoal))
                .padding(horizontal = 28.dp, vertical = 16.dp)
        ) {
            Text(
                stringResource(id = R.string.care_plus_subscribe_miku_membership_for),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colorResource(id = R.color.PureWhite),
                style = MikuTextStyle.textSubheaderM
            )
            // Falls back to an empty string when no selection model is present, so the device-name
            // line still takes its place in the layout.
            Text(
                dataModel.carePlusSubscribeSelectionDataModel?.deviceName ?: "",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colorResource(id = R.color.Azure),
                style = MikuTextStyle.textSubheaderM,
            )
            Spacer(Modifier.height(24.dp))
            // Builds the plan heading: either the plan title alone or, when the type has a video
            // option, the title, a " + " and a line break, followed by the option name tinted with
            // the type's own colour.
            Text(buildAnnotatedString {
                val type = dataModel.subscribeType
                append(stringResource(type.title))
                if (type.videoOption != null) {
                    append(" + \n")
                    withStyle(SpanStyle(color = colorResource(id = type.color))) {
                        append(stringResource(id = type.videoOption))
                    }
                }
            }, color = colorResource(id = R.color.PureWhite), style = MikuTextStyle.textHeaderM)

            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(id = dataModel.subscribeType.description),
                color = colorResource(id = R.color.Silver),
                style = MikuTextStyle.textBodyR
            )

            // A 1dp-high filled Box serves as the divider; the vertical padding comes first, so it
            // becomes spacing around the line rather than making the line thicker.
            Box(
                Modifier
                    .padding(vertical = 16.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(id = R.color.Silver))
            )

            Text(
                "Status",
                color = colorResource(id = R.color.PureWhite),
                style = MikuTextStyle.textBodyM
            )
            // The badge text and colour follow isActive, while the detail text is the raw status
            // string. The two fields are read independently, so a non-null status can sit beside
            // either badge.
            if (dataModel.status != null) {
                Text(
                    text = if (dataModel.isActive) "ACTIVE" else "INACTIVE",
                    modifier = Modifier
                        .background(
                            colorResource(
                                id = if (dataModel.isActive) R.color.Apple else R.color.Silver
                            )
                        )
                        .padding(horizontal = 2.dp),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textBodySmM
                )
                Text(
                    dataModel.status,
                    color = colorResource(id = R.color.Silver),
                    style = MikuTextStyle.textBodyR
                )
            } else {
                // With no status at all, the screen shows only an INACTIVE badge and ignores
                // isActive.
                Text(
                    "INACTIVE",
                    modifier = Modifier
                        .background(colorResource(id = R.color.Silver))
                        .padding(horizontal = 2.dp),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textBodySmM
                )
            }

            // The vertical padding is applied before the border, so the 24dp falls outside the
            // bordered box. The final 12dp padding insets the notice text from the border.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .border(
                        1.dp,
                        colorResource(id = R.color.Silver),
                        RoundedCornerShape(3.dp)
                    )
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Only device owners can manage Membership.\n" +
                            "Please ask the device owner to manage.",
                    color = colorResource(id = R.color.Silver),
                    textAlign = TextAlign.Center,
                    style = MikuTextStyle.textBodyL
                )
            }
        }
    }

    /**
     * Owner view: a scrolling area with the current plan, the alternative plans and the cancel
     * action, placed above a full-width Select button that stays fixed at the bottom.
     */
    @Composable
    fun ManageSubscribeOwnerRoot(
        dataModel: ManageSubscribeDataModel,
        switchToYearlyClick: () -> Unit,
        onSelectClick: () -> Unit,
        onYearlySelected: (Boolean) -> Unit,
        onSubscribeTypeSelected: (SubscribeType) -> Unit,
        cancelMembershipListener: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives this scrolling column all the height left over after the button,
            // which keeps the button visible however long the list gets.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(colorResource(id = R.color.Charcoal))
                    .padding(horizontal = 28.dp, vertical = 16.dp)
            ) {
                Text(
                    stringResource(id = R.string.care_plus_subscribe_miku_membership_for),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colorResource(id = R.color.PureWhite),
                    style = MikuTextStyle.textSubheaderM
                )
                Text(
                    dataModel.carePlusSubscribeSelectionDataModel?.deviceName ?: "",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = colorResource(id = R.color.Azure),
                    style = MikuTextStyle.textSubheaderM,
                )
                Spacer(Modifier.height(12.dp))
                // Summary of the current plan; the switch-to-yearly offer and its click handler
                // are passed through unchanged.
                ManageSubscribeItem(
                    dataModel.isYearSelected,
                    dataModel.subscribeType,
                    dataModel.payment,
                    dataModel.status,
                    dataModel.isActive,
                    dataModel.switchToYearlyAndSave,
                    switchToYearlyClick
                )

                Spacer(Modifier.height(24.dp))

                // The heading, the plan list and the trailing divider appear only when a selection
                // model exists; the cancel action below is shown either way.
                dataModel.carePlusSubscribeSelectionDataModel?.let { carePlusSubscribeSelectionDataModel ->
                    Text(
                        "Change Membership",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = colorResource(id = R.color.PureWhite),
                        style = MikuTextStyle.textSubheaderM,
                    )

                    Spacer(Modifier.height(24.dp))

                    // Offer every plan except the one currently held with the same billing period
                    val list = SubscribeType.values().filter {
                        // The current plan is hidden only when both its type and its billing
                        // period match the selection. For example, a yearly plan stays listed
                        // while the selection is on monthly, and disappears once the selection
                        // switches to yearly.
                        !(it == dataModel.subscribeType
                                && dataModel.isYearSelected == carePlusSubscribeSelectionDataModel.isYearSelected)
                    }
                    // Each item shows the selection's price for that type, or "N/A" when none is
                    // known, and is marked selected when it equals the selection's type. It uses
                    // the selection's billing period rather than the current plan's and reports
                    // taps through onSubscribeTypeSelected.
                    list.forEach { subscribeType ->
                        CarePlusView.CarePlusSubscribeItem(
                            carePlusSubscribeSelectionDataModel.price(subscribeType) ?: "N/A",
                            carePlusSubscribeSelectionDataModel.savedPrice(subscribeType),
                            carePlusSubscribeSelectionDataModel.subscribeType == subscribeType,
                            carePlusSubscribeSelectionDataModel.isYearSelected,
                            subscribeType,
                            onSubscribeTypeSelected
                        )
                        Spacer(Modifier.height(12.dp))
                    }

                    Box(
                        Modifier
                            .padding(vertical = 24.dp)
                            .height(1.dp)
                            .fillMaxWidth()
                            .background(colorResource(id = R.color.Silver))
                    )
                }
                // Placed outside the let block, so owners can cancel even when no selection model
                // is present.
                CancelMembership(cancelMembershipListener)
                Spacer(Modifier.height(24.dp))
            }

            // The Select button is also tied to the selection model, so without one the owner
            // screen has no confirm action. Pressing it calls onSelectClick, which takes no
            // arguments, so the chosen type and period are not passed along with it.
            dataModel.carePlusSubscribeSelectionDataModel?.let {
                Button(
                    onSelectClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.Cobalt),
                        contentColor = colorResource(id = R.color.PureWhite),
                        disabledContainerColor = colorResource(id = R.color.Silver),
                        disabledContentColor = colorResource(id = R.color.Silver)
                    )
                ) {
                    Text("Select")
                }
            }
        }
    }
}
