/*
 * True only when the screenshot carries a device id equal to the record's device id and the video
 * state is 0; the null check keeps two null ids from matching.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object IsScreenshotCurrent : Function1<MonitorViewModel.ScreenshotVideoStateDeviceId, Boolean> {
    override fun invoke(data: MonitorViewModel.ScreenshotVideoStateDeviceId): Boolean {
        return data.screenshot.deviceId != null && data.screenshot.deviceId == data.deviceId && data.videoState == 0
    }
}
