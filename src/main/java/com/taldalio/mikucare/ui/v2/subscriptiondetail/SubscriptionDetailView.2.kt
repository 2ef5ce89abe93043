package com.taldalio.mikucare.ui.v2.subscriptiondetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.taldalio.mikucare.R

@Composable
private fun SubscriptionDetailItem(
    key: @Composable RowScope.() -> Unit,
    value: @Composable RowScope.() -> Unit,
    clickListener: () -> Unit = {}
) {
    // Modifier order matters: the first padding(vertical = 2.dp) sits outside the click area, so
    // rows keep a 2dp gap that ignores taps. clickable comes before clip, so the ripple is not cut
    // to the rounded corners. The last padding(16.dp) insets the content inside the Onyx
    // background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = clickListener)
            .clip(shape = RoundedCornerShape(3.dp))
            .background(color = colorResource(id = R.color.Onyx))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        key.invoke(this)
        // The weighted spacer takes all leftover width, pushing key to the start and value to the
        // end.
        Spacer(
            modifier = Modifier.weight(weight = 1f)
        )
        value.invoke(this)
    }
}

@Composable
@Preview(device = Devices.NEXUS_6, showBackground = true)
fun SubscriptionDetailRootPreview() {
    // The four empty lambdas stand in for callbacks so the preview renders without a view model.
    SubscriptionDetailView.SubscriptionDetailRoot(
        SubscriptionDetailDataModel(),
        {}, {}, {}, {}
    )
}
