/*
 * Stand-in for Grafika's WindowSurface, which no registry serves: an EGL window surface on an
 * android.view.Surface, with only the members that PresentationRecorder calls.
 */
package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * Renders with an EglCore into a Surface, such as a MediaRecorder's or an ImageReader's.
 */
public class WindowSurface {
    private static final String TAG = "WindowSurface";

    private final EglCore mEglCore;
    private EGLSurface mEGLSurface;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface true to release the Surface too when this is released
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Sends the frame drawn since the last swap to the Surface's consumer.
     */
    public boolean swapBuffers() {
        boolean swapped = mEglCore.swapBuffers(mEGLSurface);
        if (!swapped) {
            Log.d(TAG, "eglSwapBuffers failed");
        }
        return swapped;
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
