/*
 * Renders the Care Plus subscription screen from a CarePlusSubscribeSelectionDataModel and hands
 * every user action to caller-supplied callbacks instead of changing any state itself. The one
 * composable picks a body by the subscription platform: an iOS notice, a web notice with an
 * account-management action, or the plan picker. The picker puts one row per SubscribeType in a
 * scrolling area above a fixed bottom bar. That bar's form depends on whether the CTA flag is
 * true, false or null. An error dialog can appear over whichever body was chosen and closes only
 * through onDismissError.
 */
package com.taldalio.mikucare.ui.v2.careplussubscription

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bumptech.glide.integration.compose.GlideImage
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle
import com.taldalio.mikucare.ui.v2.common.view.CarePlusView

object CarePlusSubscribeView {

    /**
     * State is hoisted: callbacks report intent only, so the caller must produce a new dataModel
     * for a selection, a toggle or a dismissed error to show on screen.
     */
    @Composable
    fun CarePlusSubscribeRoot(
        dataModel: CarePlusSubscribeSelectionDataModel,
        onYearlySelected: (isYearly: Boolean) -> Unit,
        onSubscribeTypeSelected: (subscribeType: SubscribeType) -> Unit,
        onPlayerClick: () -> Unit,
        onSelectClick: () -> Unit,
        onManageAccountClick: () -> Unit,
        onDismissError: () -> Unit,
    ) {
        // Some users subscribed from app store
        if (dataModel.subscriptionPlatform == "ios") {
            // The platform check is an exact, case-sensitive string comparison, so any other
            // spelling or value falls through to the plan picker.
            ManageOnIos()
        }
        // Some users subscribed from web
        else if (dataModel.subscriptionPlatform == "web") {
            // Web subscribers get an account-management action instead of plan choices, and that
            // click goes straight to the caller.
            ManageOnWeb(onManageAccountClick)
        } else {
            // The outer column splits into a weighted scrolling area and a bottom bar. weight(1f)
            // on the inner column gives it all the height the bar does not use, so the CTA stays
            // pinned while the content scrolls.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        modifier = Modifier
                            .background(colorResource(id = R.color.Charcoal))
                            .padding(horizontal = 28.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.care_plus_subscribe_miku_membership_for),
                            color = colorResource(id = R.color.PureWhite),
                            style = MikuTextStyle.textSubheaderM,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                        Text(
                            text = dataModel.deviceName,
                            color = colorResource(id = R.color.Azure),
                            style = MikuTextStyle.textSubheaderM,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Iterates every enum constant in declaration order, so a new
                        // SubscribeType adds a row here automatically. A row is selected only when
                        // it equals dataModel.subscribeType, so at most one row is highlighted.
                        SubscribeType.values().forEach {
                             // A missing price is shown as the literal "N/A", while savedPrice is
                             // passed on unchanged for the row to handle.
                             val price = dataModel.price(it) ?: "N/A"
                             val savedPrice = dataModel.savedPrice(it)
                             // Every row gets the same isYearly flag, so switching the period
                             // affects all rows at once. Tapping a row only reports its type
                             // through onSubscribeTypeSelected.
                             CarePlusView.CarePlusSubscribeItem(
                                 price = price,
                                 priceSaved = savedPrice,
                                 selected = dataModel.subscribeType == it,
                                 isYearly = dataModel.isYearSelected,
                                 subscribeType = it,
                                 onSubscribeTypeSelected = onSubscribeTypeSelected
                             )
                             // The spacer follows every row, including the last, so the gap before
                             // the title is 12dp plus the 20dp spacer below, 32dp in all.
                             Spacer(modifier = Modifier.height(12.dp))
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        Text(
                            text = stringResource(R.string.care_plus_subscribe_title_1),
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = colorResource(id = R.color.PureWhite),
                            textAlign = TextAlign.Center,
                            style = MikuTextStyle.textSubheaderM,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.care_plus_subscribe_description_1),
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = colorResource(id = R.color.PureWhite),
                            textAlign = TextAlign.Center,
                            style = MikuTextStyle.textBodyL,
                        )
                    }

                    // Video promotion
                    GlideImage(
                        model = R.drawable.care_plus_subscribe_thumb,
                        contentDescription = "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the thumbnail only calls onPlayerClick, and any playback
                                // is up to the caller.
                                onPlayerClick()
                            },
                        contentScale = ContentScale.FillWidth
                    )

                    GlideImage(
                        model = R.drawable.care_plus_subscribe_bottom_1,
                        contentDescription = "",
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                }

                // Works as a three-state switch. True gives an enabled Cobalt button and false a
                // disabled Silver one. Null replaces the button with a non-clickable Smoke box
                // that shows the invalid-CTA message. The let block returns Unit, not null, so the
                // elvis branch runs only when isCtaEnabled is null.
                dataModel.isCtaEnabled?.let { enabled ->
                    Button(
                        onClick = { onSelectClick() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                        enabled = enabled,
                        shape = RectangleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.Cobalt),
                            contentColor = colorResource(id = R.color.Cobalt),
                            disabledContainerColor = colorResource(id = R.color.Silver),
                            disabledContentColor = colorResource(id = R.color.Silver),
                        ),
                    ) {
                        // The button's content colors equal its container colors, so the text
                        // color is set here instead: PureWhite when enabled and Slate when
                        // disabled, which keeps the label readable.
                        Text(
                            text = stringResource(R.string.care_plus_subscribe_select_plan).uppercase(),
                            color = colorResource(
                                if (enabled) R.color.PureWhite
                                else R.color.Slate
                            ),
                            style = MikuTextStyle.button,
                        )
                    }
                } ?: Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .background(colorResource(id = R.color.Smoke)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.care_plus_subscribe_invalid_cta),
                        color = colorResource(id = R.color.Charcoal),
                        textAlign = TextAlign.Center,
                        style = MikuTextStyle.textSubtitleR,
                    )
                }
            }
        }

        // This sits outside the platform branches, so the dialog can also cover the iOS and web
        // notices. Both an outside dismiss and the confirm button call onDismissError, and the
        // dialog keeps showing until the caller clears displayError.
        if (dataModel.displayError) {

            AlertDialog(
                onDismissRequest = { onDismissError() },
                confirmButton = {
                    Button(
                        onClick = { onDismissError() },
                        content = {

                        }
                    )
                },
                title = { Row {

                } },
                text = { Row {

                } },
            )
        }
    }
}
