/*
 * Two records count as equal when their video state and device id match; the screenshot is
 * ignored, so differing screenshots alone never make them differ.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object SameVideoStateAndDevice :
    Function2<MonitorViewModel.ScreenshotVideoStateDeviceId, MonitorViewModel.ScreenshotVideoStateDeviceId, Boolean> {
    override fun invoke(d1: MonitorViewModel.ScreenshotVideoStateDeviceId, d2: MonitorViewModel.ScreenshotVideoStateDeviceId): Boolean {
        return d1.videoState == d2.videoState && d1.deviceId == d2.deviceId
    }
}
