/*
 * Keeps each frame in a lock-guarded field and draws it onto the view's canvas once the surface is
 * ready, and getBitmap hands out the kept frame.
 */
package com.taldalio.mikucare.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view the camera's video frames are drawn into. The last frame is kept, so getBitmap()
 * answers with it even before the view's surface exists.
 */
public class TextureViewRenderer extends TextureView {
    private Bitmap lastFrame;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the frame scaled to the view; callable from any thread.
     */
    void renderFrame(Bitmap frame) {
        // The lock orders this write with the read in getBitmap, which may run on another thread.
        synchronized (this) {
            lastFrame = frame;
        }
        if (!isAvailable()) {
            return;
        }
        Canvas canvas = lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // A null source rectangle draws the whole frame, and the destination stretches it to
            // the view, so the aspect ratio is not kept.
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        } finally {
            unlockCanvasAndPost(canvas);
        }
    }

    /**
     * A copy of the last frame, which the caller may recycle.
     */
    @Override
    public Bitmap getBitmap() {
        Bitmap frame;
        synchronized (this) {
            frame = lastFrame;
        }
        // With no frame yet, the view's own snapshot is returned instead.
        if (frame == null) {
            return super.getBitmap();
        }
        // A copy, so recycling it leaves the kept frame intact.
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }
}
