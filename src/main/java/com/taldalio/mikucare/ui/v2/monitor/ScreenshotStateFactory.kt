/*
 * Bundles screenshot, video state and device id into one record; screenshot and device id may be
 * null, but a null video state throws at the !! assertion.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.pipe.data.Screenshot
import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object ScreenshotStateFactory :
    Function3<Screenshot?, Int?, String?, MonitorViewModel.ScreenshotVideoStateDeviceId> {
    override fun invoke(screenshot: Screenshot?, videoState: Int?, deviceId: String?): MonitorViewModel.ScreenshotVideoStateDeviceId {
        return MonitorViewModel.ScreenshotVideoStateDeviceId(screenshot, videoState!!, deviceId)
    }
}
