/*
 * Builds the Compose screens for the Care Plus subscription flow. One is an IDE preview of the
 * subscription root, given a default data model and empty callbacks. The other two are full-screen
 * charcoal panels that send the user elsewhere to manage subscriptions: on iOS with text only, or
 * on the web with a button that passes taps to the caller. The functions share no state, and each
 * reads its colors and strings from app resources during composition. JvmName sets the Java class
 * name to CarePlusSubscribeViewKt; without it the file name would give CarePlusSubscribeViewKtKt.
 */
@file:JvmName("CarePlusSubscribeViewKt")

package com.taldalio.mikucare.ui.v2.careplussubscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

/**
 * Runs only in the IDE preview, where the empty lambdas make every tap do nothing.
 */
@Preview(showBackground = true)
@Composable
fun CarePlusSubscribeRootPreview() {
    CarePlusSubscribeView.CarePlusSubscribeRoot(
        dataModel = CarePlusSubscribeSelectionDataModel(),
        onYearlySelected = { },
        onSubscribeTypeSelected = { },
        onPlayerClick = { },
        onSelectClick = { },
        onManageAccountClick = { },
        onDismissError = { },
    )
}

/**
 * Takes no callback, so this panel shows a centered message and offers no action.
 */
@Composable
fun ManageOnIos() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.Charcoal))
                .padding(horizontal = 28.dp, vertical = 16.dp),
    ) {
        Text(
            text = "Please manage your subscriptions on iOS.",
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.PureWhite),
            textAlign = TextAlign.Center,
            style = MikuTextStyle.textSubheaderM,
        )
    }
}

/**
 * The empty default lambda lets callers show the panel without a handler; the button then does
 * nothing when tapped.
 */
@Composable
fun ManageOnWeb(onManageAccountClick: () -> Unit = {}) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.Charcoal))
                .padding(horizontal = 28.dp, vertical = 16.dp),
    ) {
        // The button fills the maximum width, so the column stretches across the padded width. The
        // text overrides the Start alignment with CenterHorizontally to stay centered.
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Please manage your subscriptions on the web.",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colorResource(R.color.PureWhite),
                textAlign = TextAlign.Center,
                style = MikuTextStyle.textSubheaderM,
            )
            // Each tap calls the caller's handler directly, with no guard against repeated taps.
            Button(
                onClick = {
                    onManageAccountClick()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(5.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = colorResource((R.color.Cobalt)),
                        contentColor = colorResource(R.color.PureWhite),
                        disabledContainerColor = colorResource(R.color.Silver),
                        disabledContentColor = colorResource(R.color.Silver),
                    ),
            ) {
                Text(text = stringResource(id = R.string.manage_account))
            }
        }
    }
}
