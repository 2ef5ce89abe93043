/*
 * Extracts the bitmap from the record's screenshot, returning null when the screenshot holds none.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.graphics.Bitmap

import com.taldalio.mikucare.viewmodels.MonitorViewModel

private object ScreenshotBitmapOf :
    Function1<MonitorViewModel.ScreenshotVideoStateDeviceId, Bitmap?> {
    override fun invoke(it: MonitorViewModel.ScreenshotVideoStateDeviceId): Bitmap? {
        return it.screenshot.bitmap
    }
}
