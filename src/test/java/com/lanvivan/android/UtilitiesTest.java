/*
 * Robolectric tests for two Utilities helpers: the 16:9 preview transform, checked by mapping
 * points through the matrix a TextureView ends up with, and waitUntilAcquired, checked to still
 * take the permit after its thread is interrupted.
 */
package com.lanvivan.android;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * A 640x360 view with an earlier 2x scale, so the assertions also show that the helper
     * replaces the old matrix rather than composing with it; the top left and the center are
     * mapped.
     */
    private static float[] transformOf(int rotation) {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 640, 360);
        Matrix earlier = new Matrix();
        earlier.setScale(2, 2);
        view.setTransform(earlier);
        Utilities.configureTransformSixteenBy9(view, new Size(1280, 720), rotation);
        float[] topLeftAndCenter = {0, 0, 320, 180};
        view.getTransform(null).mapPoints(topLeftAndCenter);
        return topLeftAndCenter;
    }

    @Test
    public void sixteenBy9TransformIsIdentityUprightAndTurnsAQuarterAt90() {
        // A 1280x720 buffer is 16:9 like the 640x360 view, so upright nothing moves.
        assertArrayEquals(new float[]{0, 0, 320, 180}, transformOf(Surface.ROTATION_0), 0.01f);
        // At 90 degrees the sideways buffer is turned back: the top left lands bottom left.
        assertArrayEquals(new float[]{0, 360, 320, 180}, transformOf(Surface.ROTATION_90), 0.01f);
    }

    @Test
    public void anInterruptedWaitStillEndsHoldingTheLock() throws Exception {
        // The lock's only permit is held elsewhere when the waiting thread is interrupted.
        final Semaphore lock = new Semaphore(0);
        Thread waiter = new Thread(() -> {
            Thread.currentThread().interrupt();
            Utilities.waitUntilAcquired(lock);
        });
        waiter.start();
        // Waits until the waiter is blocked, so the release below lands while it waits rather than
        // before.
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        lock.release();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // Zero permits left shows that the interrupted waiter took the released permit instead of
        // giving up.
        assertEquals(0, lock.availablePermits());
    }
}
