/*
 * Stores fixed pieces of composable content as lambdas. Each one draws a single icon or label, or
 * nothing at all. They take no parameters and keep no state, so invoking one always renders the
 * same thing. Because they are vars in a singleton, reassigning one changes what every later
 * caller gets.
 */
package com.taldalio.mikucare.ui.v2.monitor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldalio.mikucare.R

object ComposableSingletons {
    internal object LiveVideoViewKt {
        /**
         * Empty content for a BoxScope slot: invoking it emits nothing.
         */
        internal var lambda_1: @Composable BoxScope.() -> Unit =
            {
            }

        /**
         * Info drawable in a 16 by 12 dp box, wider than tall. Image's default Fit scaling shrinks
         * the drawable to fit inside without cropping.
         */
        internal var lambda_2: @Composable RowScope.() -> Unit =
            {
                Image(
                    painterResource(
                        R.drawable.v2_info
                    ), "", Modifier.width(16.dp).height(12.dp)
                )
            }

        /**
         * Hard-coded English label, unlike lambda_6, which resolves a string resource and so
         * follows the device locale.
         */
        internal var lambda_3: @Composable RowScope.() -> Unit =
            {
                Text(
                    "Troubleshooting",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light
                )
            }

        /**
         * Capture drawable at a square 15 dp, the same size as lambda_5's full-screen icon.
         */
        internal var lambda_4: @Composable RowScope.() -> Unit =
            {
                Image(
                    painterResource(
                        R.drawable.v2_capture
                    ), "", Modifier.size(15.dp)
                )
            }

        internal var lambda_5: @Composable RowScope.() -> Unit =
            {
                Image(
                    painterResource(
                        R.drawable.v2_full_screen
                    ), "", Modifier.size(15.dp)
                )
            }

        /**
         * An explicit colour from the blue3 resource overrides whatever content colour the
         * enclosing container would give Text.
         */
        internal var lambda_6: @Composable RowScope.() -> Unit =
            {
                Text(
                    stringResource(R.string.monitor_standby_off),
                    color = colorResource(R.color.blue3)
                )
            }

        /**
         * Color.Unspecified tint makes Icon draw the drawable's own colours instead of tinting it
         * with the current content colour.
         */
        internal var lambda_7: @Composable RowScope.() -> Unit =
            {
                Icon(
                    painterResource(
                        R.drawable.v2_standby
                    ),
                    "",
                    tint = Color.Unspecified
                )
            }

        /**
         * Same 12 sp light styling as lambda_3, with a different fixed English label.
         */
        internal var lambda_8: @Composable RowScope.() -> Unit =
            {
                Text(
                    "Learn More",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light
                )
            }
    }
}
