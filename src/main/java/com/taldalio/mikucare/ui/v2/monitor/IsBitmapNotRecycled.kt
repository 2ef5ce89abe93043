/*
 * Predicate that is true only for bitmaps not yet recycled, since a recycled Bitmap can no longer
 * be drawn.
 */
package com.taldalio.mikucare.ui.v2.monitor

import android.graphics.Bitmap

private object IsBitmapNotRecycled : Function1<Bitmap, Boolean> {
    override fun invoke(bitmap: Bitmap): Boolean {
        return !bitmap.isRecycled
    }
}
