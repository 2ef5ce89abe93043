package com.taldalio.mikucare.ui.v2.subscriptiondetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

/**
 * Each field holds one content lambda, built once when this object is first loaded and shared by
 * every caller, so the same instance is passed on every recomposition. The fields are var, so
 * assigning one changes what every later use draws. Most take a RowScope receiver and can only
 * fill a row-scoped slot.
 */
object `ComposableSingletons$SubscriptionDetailViewKt` {
    // Start of lambda-1
    @JvmField
    internal var lambda_1: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda1()
    // End of lambda-1

    // Start of lambda-2
    @JvmField
    internal var lambda_2: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda2()
    // End of lambda-2

    // Start of lambda-3
    @JvmField
    internal var lambda_3: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda3()
    // End of lambda-3

    // Start of lambda-4
    @JvmField
    internal var lambda_4: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda4()
    // End of lambda-4

    // Start of lambda-5
    @JvmField
    internal var lambda_5: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda5()
    // End of lambda-5

    // Start of lambda-6
    @JvmField
    internal var lambda_6: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda6()
    // End of lambda-6

    // Start of lambda-7
    @JvmField
    internal var lambda_7: @Composable (RowScope.() -> Unit) =
        @Composable {
            // The colour is read with colorResource during composition, so it follows the current
            // resources. The label is fixed in code rather than read from string resources.
            Text(
                text = "Cancel Membership",
                color = colorResource(R.color.Flamingo),
                style = MikuTextStyle.textSubtitleR
            )
        }
    // End of lambda-7

    // Start of lambda-8
    @JvmField
    internal var lambda_8: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda8()
    // End of lambda-8

    // Start of lambda-9
    @JvmField
    internal var lambda_9: @Composable (RowScope.() -> Unit) = subscriptionDetailViewLambda9()
    // End of lambda-9

    // Start of lambda-10
    @JvmField
    internal var lambda_10: @Composable (() -> Unit) = subscriptionDetailViewLambda10()
    // End of lambda-10

    // Start of lambda-11
    @JvmField
    internal var lambda_11: @Composable (() -> Unit) = subscriptionDetailViewLambda11()
    // End of lambda-11
}
