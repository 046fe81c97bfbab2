package com.lanvivan.android;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.concurrent.Semaphore;

/**
 * Generic utility things that may come in handy.
 */
public class Utilities {
    public static final String TAG = "Utilities";

    /**
     * Can be used to keep a Semaphore (Mutex) locked on the current thread until the lock is
     * acquired. Note that this can cause freezes in the GUI thread if used on that thread.
     *
     * @param lock The Semaphore to lock
     */
    public static void waitUntilAcquired(Semaphore lock) {
        // An interrupt is logged and swallowed rather than passed on. The loop then tries again,
        // and it stops once the lock is acquired.
        boolean acquired = false;
        do {
            try {
                // Acquire the lock
                lock.acquire();
                acquired = true;
            } catch (Exception e) {
                Log.e(TAG, "aquiring lock interrupted", e);
            }
        } while (!acquired);
    }

    /**
     * Configures the necessary {@link Matrix} transformation to the given texture view so that
     * a 16:9 preview is mapped onto it. Does nothing until the view has a size.
     *
     * @param textureView     The view to transform
     * @param previewSize     The size of the camera preview stream
     * @param surfaceRotation The current display rotation
     */
    public static void configureTransformSixteenBy9(TextureView textureView, Size previewSize,
            int surfaceRotation) {
        // With no view or no preview size yet, the view keeps whatever transform it already has.
        if (null == textureView || null == previewSize) {
            return;
        }
        int tvWidth = textureView.getWidth();
        int tvHeight = textureView.getHeight();
        if (tvWidth <= 0 || tvHeight <= 0) {
            return;
        }
        Log.v(TAG, "tv WxH: " + tvWidth + " " + tvHeight + " pv WxH: " + previewSize.getWidth()
                + " " + previewSize.getHeight());

        // With a 1920x1080 view and a landscape preview, the smaller side is 1080, so the goal
        // rect is 1920x1080. A portrait preview gives 1080x1920 instead.
        int smallerViewDimension = Math.min(tvWidth, tvHeight);

        RectF viewRectGoal;
        if (previewSize.getWidth() > previewSize.getHeight()) {
            viewRectGoal = new RectF(0, 0, smallerViewDimension * 16f / 9f,
                    smallerViewDimension);
        } else {
            viewRectGoal = new RectF(0, 0, smallerViewDimension,
                    smallerViewDimension * 16f / 9f);
        }
        Matrix matrix = new Matrix();
        // For ROTATION_0 and ROTATION_180 the empty identity matrix is still applied below. That
        // resets any earlier transform.
        if (Surface.ROTATION_90 == surfaceRotation || Surface.ROTATION_270 == surfaceRotation) {
            float centerX = tvWidth / 2f;
            float centerY = tvHeight / 2f;
            // Width and height are swapped because at 90 or 270 degrees the buffer lies sideways
            // to the display.
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRectGoal, bufferRect, Matrix.ScaleToFit.FILL);
            // Taking the larger factor fills the view and crops the overflow. For example, a
            // 1920x1080 view with a 1280x720 preview gives max(1.5, 1.5) = 1.5.
            float scale = Math.max((float) tvHeight / previewSize.getHeight(),
                    (float) tvWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or +90 degrees.
            matrix.postRotate(90 * (surfaceRotation - 2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }
}
