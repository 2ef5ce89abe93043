/*
 * Defines two fixed composable lambdas for the cancel-membership view, a button label and a hint
 * text, each drawing one Text with an app color resource and a MikuTextStyle style.
 */
package com.taldalio.mikucare.ui.v2.cancelmembership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

import java.util.Locale

/**
 * Button row content; uppercasing with Locale.ROOT keeps the label the same whatever the device
 * locale.
 */
@Suppress("ktlint:standard:property-naming")
internal val lambda1: (@Composable() (RowScope.() -> Unit)) = {
    Text(
        text = "Cancel Membership".uppercase(Locale.ROOT),
        modifier = Modifier.padding(8.dp),
        color = colorResource(R.color.PureWhite),
        style = MikuTextStyle.button,
    )
}

/**
 * Hint text in silver subtitle style; unlike the label it takes no RowScope receiver.
 */
@Suppress("ktlint:standard:property-naming")
internal val lambda2: (@Composable() () -> Unit) = {
    Text(
        text = "Please specify other",
        color = colorResource(R.color.Silver),
        style = MikuTextStyle.textSubtitleR,
    )
}
