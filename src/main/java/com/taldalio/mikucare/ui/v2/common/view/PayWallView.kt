/*
 * Shows a full-screen locked-content screen inside an existing ComposeView: a lock icon, a
 * caller-supplied title, an activation button and a link to an explanatory document. setupPayWall
 * is the entry point and must be called with the target view; it installs PayWallViewRoot as that
 * view's content. The caller decides what activation does through onActivateClick, while the
 * explanation link opens an external viewer on its own.
 */
package com.taldalio.mikucare.ui.v2.common.view

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

object PayWallView {
    /**
     * Each call replaces whatever content the ComposeView held before; onActivateClick is stored
     * only in the button's click handler, so it runs once per button tap and never during setup.
     */
    fun setupPayWall(
        composeView: ComposeView,
        title: String,
        onActivateClick: () -> Unit
    ) {
        composeView.setContent { PayWallViewRoot(title, onActivateClick) }
    }

    @Composable
    fun PayWallViewRoot(title: String, onActivateClick: () -> Unit) {
        // The empty clickable makes the whole background accept taps, so touches anywhere on the
        // screen are consumed here instead of reaching content beneath it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.BgrndG))
                .clickable {
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the weighted bottom Box split the free height equally, keeping the
            // icon, title and button centred while the link sits at the bottom.
            Box(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.ic_lock),
                contentDescription = "",
                modifier = Modifier.size(25.dp)
            )
            Text(
                modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
                text = title,
                color = colorResource(R.color.PureWhite),
                style = MikuTextStyle.textSubtitleL,
                textAlign = TextAlign.Center
            )
            // Because padding comes after clickable in the chain, the tap target covers the padded
            // area, not only the label.
            Box(
                modifier = Modifier
                    .clickable {
                        onActivateClick()
                    }
                    .clip(RoundedCornerShape(3.dp))
                    .border(
                        width = 1.dp,
                        color = colorResource(R.color.Azure),
                        shape = RoundedCornerShape(3.dp)
                    )
                    .padding(vertical = 12.dp, horizontal = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Activate Membership".uppercase(),
                    color = colorResource(R.color.Azure),
                    style = MikuTextStyle.textBodyR
                )
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) {
                // The context is read during composition because the click lambda below cannot
                // read composition locals itself.
                val context = LocalContext.current
                Text(
                    modifier = Modifier
                        .padding(bottom = 32.dp)
                        .clickable {
                            // Opens the document with ACTION_VIEW, letting the system choose an
                            // app that can display it.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "https://assets.example/Innovative_Health_Monitoring-Letter_to_Customers.pdf"
                                    )
                                )
                            )
                        },
                    text = buildAnnotatedString {
                        append("Why am I seeing")
                        // Only the space and "this?" take the Cobalt colour; the leading words use
                        // the Text's PureWhite colour.
                        withStyle(style = SpanStyle(color = colorResource(R.color.Cobalt))) {
                            append(" ")
                            append("this?")
                        }
                    },
                    color = colorResource(R.color.PureWhite),
                    style = MikuTextStyle.textSubtitleL
                )
            }
        }
    }
}
