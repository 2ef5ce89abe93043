/*
 * Merges six live-video inputs into one LiveVideoDataModel, unwrapping the optional holders to
 * their possibly-null values.
 */
package com.taldalio.mikucare.ui.v2.monitor

import com.taldalio.mikucare.models.OptionalBitmap
import com.taldalio.mikucare.models.OptionalLong
import com.taldalio.mikucare.models.OptionalString

internal object LiveVideoDataCombiner : (OptionalLong, Boolean, OptionalBitmap, Boolean, Boolean, OptionalString) -> LiveVideoDataModel {
    override fun invoke(
        lastFrameTime: OptionalLong,
        videoAvailable: Boolean,
        lastStillFrame: OptionalBitmap,
        videoSoundOn: Boolean,
        isLiveVideoMode: Boolean,
        fps: OptionalString
    ): LiveVideoDataModel {
        // fps arrives as text and is parsed with toInt; a null fps becomes 0, while non-numeric
        // text would throw NumberFormatException.
        return LiveVideoDataModel(
            lastFrameTime.value,
            videoAvailable,
            lastStillFrame.value,
            videoSoundOn,
            isLiveVideoMode,
            fps.value?.toInt() ?: 0
        )
    }
}
