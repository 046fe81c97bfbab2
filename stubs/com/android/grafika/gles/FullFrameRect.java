/*
 * Stand-in for Grafika's FullFrameRect, which no registry serves: a quad that covers the whole
 * viewport, drawn with a Texture2dProgram, with only the members that PresentationRecorder calls.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Blits a texture onto the full viewport of the current EGL surface.
 */
public class FullFrameRect {
    private static final float[] FULL_RECTANGLE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_RECTANGLE_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer mVertices = createFloatBuffer(FULL_RECTANGLE);
    private final FloatBuffer mTextureCoordinates = createFloatBuffer(FULL_RECTANGLE_TEXTURE);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup true to delete the program too, which needs its EGL context current
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(mVertices, mTextureCoordinates, textureId, texMatrix);
    }

    private static FloatBuffer createFloatBuffer(float[] coordinates) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coordinates.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coordinates).position(0);
        return buffer;
    }
}
