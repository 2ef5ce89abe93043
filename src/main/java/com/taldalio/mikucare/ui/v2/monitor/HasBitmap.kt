/*
 * Predicate that is true when the screenshot inside the combined screenshot, video state and
 * device id record holds a bitmap.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object HasBitmap : Function1<MonitorViewModel.ScreenshotVideoStateDeviceId, Boolean> {
    override fun invoke(it: MonitorViewModel.ScreenshotVideoStateDeviceId): Boolean {
        return it.screenshot.bitmap != null
    }
}
