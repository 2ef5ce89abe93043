/*
 * Renders a membership cancellation screen whose content is chosen entirely by the data model's
 * current step, and reports every user action through caller-supplied callbacks instead of
 * changing steps itself. The Confirm step shows marketplace instructions and a confirm button.
 * Every other step shares one charcoal layout with a scrolling body and a pinned action area. In
 * that layout, LossAccess lists features the user would lose, and any other step lists selectable
 * reasons plus a free-text field. The screen only moves on when the caller updates the data model
 * in response to a callback.
 */
package com.taldalio.mikucare.ui.v2.cancelmembership

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.models.CancelReason
import java.util.Locale

/**
 * Groups the screen's composable under one name, so callers reach it as
 * CancelMembershipView.CancelMembershipRoot.
 */
object CancelMembershipView {

    /**
     * Each callback is bound to exactly one control or input. The function never mutates the data
     * model, so all step changes and selections must come back through a new dataModel.
     */
    @Composable
    fun CancelMembershipRoot(
        dataModel: CancelMembershipDataModel,
        closePageClick: () -> Unit,
        toStepClick: (CancelMembershipDataModel.CancelStep) -> Unit,
        confirmCancelClick: () -> Unit,
        contactSupportClick: () -> Unit,
        submitReasonsClick: () -> Unit,
        cancelReasonClick: (CancelReason) -> Unit,
        otherReasonChange: (String) -> Unit,
    ) {

        // Computed once and read by the title, the body list, the main button's label and action,
        // and the Continue Canceling link, so all of them switch together.
        val isLossAccess = dataModel.currentStep == CancelMembershipDataModel.CancelStep.LossAccess
        // Checked before anything else, because the Confirm step replaces the whole layout. This
        // Box sets no background of its own.
        if (dataModel.currentStep == CancelMembershipDataModel.CancelStep.Confirm) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(28.dp)
            ) {
                // The names are concatenated in as they are. For example, subscriptionName "Plus"
                // and deviceName "Nursery" give "…called “Plus” in order to cancel Nursery's
                // subscription".
                Text(
                    text = "Please tap the link below and select subscription called “" + dataModel.subscriptionName + "” in order to cancel " + dataModel.deviceName + "'s subscription",
                    modifier = Modifier.align(Alignment.Center),
                    color = colorResource(id = R.color.PureWhite),
                    textAlign = TextAlign.Center,
                    style = MikuTextStyle.textSubheaderL,
                )

                // Anchored to the bottom of the Box with 76dp of vertical padding, so the confirm
                // block sits above the bottom edge while the instruction text stays centred.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(vertical = 76.dp)
                        .fillMaxWidth()
                ) {
                    // The embedded line break fixes where the sentence wraps, instead of leaving
                    // it to the available width.
                    Text(
                        text = "Please proceed to the app marketplace in order \nto complete this cancellation.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        color = colorResource(id = R.color.PureWhite),
                        textAlign = TextAlign.Center,
                        style = MikuTextStyle.textBodyL,
                    )

                    // contentColor matches the container colour. The label stays readable only
                    // because the inner Text sets its own white colour.
                    Button(
                        onClick = confirmCancelClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.Flamingo),
                            contentColor = colorResource(id = R.color.Flamingo),
                            disabledContainerColor = colorResource(id = R.color.Silver),
                            disabledContentColor = colorResource(id = R.color.Silver),
                        )
                    ) {
                        Text(
                            text = "Confirm",
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.button,
                            modifier = Modifier.padding(vertical = 8.dp, horizontal = 16.dp),
                        )
                    }
                }
            }
        } else {
            // Shared layout for LossAccess and every other non-Confirm step. Padding is applied
            // after background, so the charcoal fill covers the padded area too.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.Charcoal))
                    .padding(horizontal = 28.dp, vertical = 16.dp)
            ) {
                // weight(1f) gives this scrolling column all the height the bottom actions do not
                // use. That keeps the buttons pinned at the bottom while long lists scroll above
                // them.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .weight(1f)
                ) {
                    Text(
                        text = if (isLossAccess) "Canceling Miku Membership?\nTo confirm, you’ll lose access to:" else "Before you go, what’s your primary reason for cancelling today?",
                        color = colorResource(id = R.color.PureWhite),
                        textAlign = TextAlign.Center,
                        style = MikuTextStyle.textTitleM,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )

                    Spacer(modifier = Modifier.height(40.dp))

                    // A fixed list of six feature strings, each passed in order to
                    // CancelMembershipStep1Item.
                    if (isLossAccess) {
                        listOf(
                            "Trend Notification: Get notified when important changes in your child’s health data occur",
                            "Breathing & Sleep Trends",
                            "Sleep History",
                            "Expert Age-Related Articles",
                            "Daily Tracker: Height & Weight, Temperature Readings, Feedings, Diaper Changes",
                            "Extended Storage for Recorded Video Activities",
                        ).forEach {
                            CancelMembershipStep1Item(it)
                        }
                    } else {
                        // The selected state comes only from dataModel.selectedReasons. A tap
                        // shows no change until the caller updates that collection and recomposes
                        // with the new model.
                        dataModel.choices.forEach { choice ->
                            val reason = choice.cancelReason
                            CancelMembershipStep2Item(
                                text = reason,
                                selected = dataModel.selectedReasons.contains(choice),
                                clickListener = { cancelReasonClick(choice) },
                            )
                        }
                        // The free-text value lives in local remembered state, not in the data
                        // model. Each edit is stored here and its plain text is forwarded to
                        // otherReasonChange. Because this remember sits inside the reasons branch,
                        // it leaves composition when the step switches to LossAccess or Confirm.
                        // Returning to the reasons step therefore starts with an empty field.
                        val textMode = remember { mutableStateOf(TextFieldValue("")) }
                        OutlinedTextField(
                            value = textMode.value,
                            onValueChange = {
                                textMode.value = it
                                otherReasonChange(it.text)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MikuTextStyle.textSubtitleR,
                            placeholder = { Text("Other:") },
                            colors = TextFieldDefaults.outlinedTextFieldColors(
                                textColor = colorResource(id = R.color.Silver),
                                cursorColor = colorResource(id = R.color.Silver),
                                focusedBorderColor = colorResource(id = R.color.Azure),
                                unfocusedBorderColor = colorResource(id = R.color.Silver),
                            ),
                        )
                    }
                }

                // Sits outside the scrolling column, so these actions stay visible whatever the
                // body's length.
                Column() {
                    // The support prompt appears only on the reasons step, matching the main
                    // button's Contact Support label there.
                    if (!isLossAccess) {
                        Text(
                            text = "More questions or concerns?  We’re here to help!",
                            color = colorResource(id = R.color.Silver),
                            style = MikuTextStyle.textBodyL,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                    // One button serves both steps. On LossAccess it calls closePageClick, and on
                    // any other step it calls contactSupportClick.
                    Button(
                        onClick = {
                            if (isLossAccess) closePageClick() else contactSupportClick()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.Cobalt),
                            contentColor = colorResource(id = R.color.Cobalt),
                            disabledContainerColor = colorResource(id = R.color.Silver),
                            disabledContentColor = colorResource(id = R.color.Silver),
                        )
                    ) {
                        // Uppercased with Locale.ROOT, so the label's casing does not depend on
                        // the device's language settings.
                        Text(
                            text = if (isLossAccess) "Stay Subscribed".uppercase(Locale.ROOT) else "Contact Support".uppercase(Locale.ROOT),
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.button,
                        )
                    }
                    // A clickable Text rather than a Button. Because padding comes after
                    // clickable, the 16dp padding falls inside the touch area and enlarges the tap
                    // target.
                    Text(
                        text = "Continue Canceling",
                        color = colorResource(id = R.color.Flamingo),
                        style = MikuTextStyle.button,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable {
                                // From LossAccess this asks the caller to go to the Reasons step.
                                // From any other step it hands off to submitReasonsClick, and what
                                // happens next is left to the caller.
                                if (isLossAccess) toStepClick(CancelMembershipDataModel.CancelStep.Reasons) else submitReasonsClick()
                            }
                            .padding(16.dp),
                    )
                }
            }
        }
    }
}
