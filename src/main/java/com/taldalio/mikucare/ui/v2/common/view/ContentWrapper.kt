/*
 * Compose helper that frames one section of a v2 screen: a full-width column with an uppercased
 * caption title over a rounded, filled box, into which the caller's content lambda is composed.
 */
package com.taldalio.mikucare.ui.v2.common.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R
import com.taldalio.mikucare.compose.MikuTextStyle

/**
 * A titled card for one section of a v2 screen: the title sits above an Onyx box that holds the
 * section's content.
 */
object ContentWrapper {
    @Composable
    fun ContentWrapper(title: String, content: @Composable BoxScope.() -> Unit) {
        // Each wrapper pads 5 dp above and below, so two stacked sections end up 10 dp apart with
        // no spacer between them.
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = colorResource(R.color.Silver),
                style = MikuTextStyle.caption
            )
            // The content gets the Box's scope, so a caller can align an overlay inside the card.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(3.dp))
                    .background(colorResource(R.color.Onyx)),
                content = content
            )
        }
    }
}
