/*
 * Robolectric tests for StickyAndroidCamera2Opener: its static choice of video size, its retries
 * when an open attempt throws, and how it uses the optional one-permit Semaphore around the
 * camera. The camera tests set up back-facing camera "0" on an Activity. They pass a
 * width-and-height lambda that runs on each attempt, plus a callback from recording. Results
 * arrive on other threads, so the tests poll with waitFor, read the lock's availablePermits to see
 * who holds the permit, and end with stopBackgroundThread.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StickyAndroidCamera2OpenerTest {

    @Test
    public void choosesTheFirst16By9SizeWithinTheLimitsElseTheLast() {
        // The first match wins, so order matters: 1440x1080 is 4:3 and gets skipped, and 640x480,
        // though also 4:3, is the fallback because it comes last.
        Size[] choices = {new Size(3840, 2160), new Size(1440, 1080), new Size(1920, 1080),
                new Size(1280, 720), new Size(640, 480)};
        int max = Integer.MAX_VALUE;
        // With no limits the first entry already qualifies, since 3840/2160 = 16/9.
        assertEquals(new Size(3840, 2160),
                StickyAndroidCamera2Opener.chooseVideoSize(choices, 0, 0, max, max));
        // Capping at 1920x1080 excludes 3840x2160 and skips the 4:3 1440x1080, which leaves
        // 1920x1080.
        assertEquals(new Size(1920, 1080),
                StickyAndroidCamera2Opener.chooseVideoSize(choices, 0, 0, 1920, 1080));
        // No entry is between 2000 and 3000 wide, because 3840 is too wide and the rest are too
        // narrow, so the last entry comes back.
        assertEquals(new Size(640, 480),
                StickyAndroidCamera2Opener.chooseVideoSize(choices, 2000, 0, 3000, max));
    }

    @Test
    public void retriesAFailedAttemptAndKeepsThePermitOnceOpen() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger attempts = new AtomicInteger();
        final AtomicReference<CameraDevice> opened = new AtomicReference<>();
        AtomicBoolean gaveUp = new AtomicBoolean();
        Semaphore lock = new Semaphore(1);
        StickyAndroidCamera2Opener opener = new StickyAndroidCamera2Opener(activity, "0",
                new Size(640, 360), (width, height) -> {
                    // The first two attempts fail before the camera is asked to open.
                    if (attempts.incrementAndGet() < 3) {
                        throw new IllegalStateException("busy");
                    }
                }, recording(opened, gaveUp), lock);
        assertTrue(opener.openCamera());
        waitFor(() -> opened.get() != null);
        assertFalse(gaveUp.get());
        // Two throws and then one success show that failed attempts are retried quietly instead of
        // reaching onError, and that the third attempt opens.
        assertEquals(3, attempts.get());
        // The single permit stays taken while the camera is open.
        assertEquals(0, lock.availablePermits());
        opener.stopBackgroundThread();
    }

    /**
     * Records the device that opens, and sets gaveUp once the opener gives up.
     */
    private static CameraDevice.StateCallback recording(final AtomicReference<CameraDevice> opened,
            final AtomicBoolean gaveUp) {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                opened.set(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                gaveUp.set(true);
            }
        };
    }

    @Test
    public void anErringCameraIsClosedAndOpenedAgainWithOrWithoutALock() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The same scenario runs twice: first with a one-permit lock, then with null, which the
        // opener accepts as no locking at all.
        for (Semaphore lock : new Semaphore[]{new Semaphore(1), null}) {
            AtomicReference<CameraDevice> opened = new AtomicReference<>();
            StickyAndroidCamera2Opener opener = new StickyAndroidCamera2Opener(activity, "0",
                    new Size(640, 360), (width, height) -> {
                    }, recording(opened, new AtomicBoolean()), lock);
            AtomicReference<CameraDevice> erring = new AtomicReference<>();
            if (lock != null) {
                // An open attempt that got onError instead of onOpened; it took the permit.
                manager.openCamera("0", recording(erring, new AtomicBoolean()),
                        new Handler(Looper.getMainLooper()));
                // The test takes the permit for that direct open, as the opener's own attempt
                // would have.
                lock.acquire();
            } else {
                // With no lock, a camera that had opened errs.
                assertTrue(opener.openCamera());
                waitFor(() -> opened.get() != null);
                // The opened device becomes the erring one, and opened is cleared so that the
                // reopen below can be seen.
                erring.set(opened.getAndSet(null));
            }
            waitFor(() -> erring.get() != null);
            CameraDevice.StateCallback camera = field(opener, "mLocalStateCallback");
            // onError is delivered on a fresh thread, as a camera thread would deliver it, and it
            // must return within five seconds even when the lock's permit is already taken.
            Thread cameraThread = new Thread(() -> camera.onError(erring.get(),
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE));
            cameraThread.start();
            cameraThread.join(5000);
            assertFalse(cameraThread.isAlive());
            waitFor(() -> opened.get() != null);
            // Only a closed device throws here, so this shows the opener closed the erring device
            // before opening a new one.
            assertThrows(IllegalStateException.class,
                    () -> erring.get().createCaptureRequest(CameraDevice.TEMPLATE_RECORD));
            if (lock != null) {
                // The count is still 0 because the reopened camera holds the one permit, and no
                // extra permit was released or added along the way.
                assertEquals(0, lock.availablePermits());
            }
            opener.stopBackgroundThread();
            // The reopened device is closed so that the next round can open camera 0 again.
            opened.get().close();
        }
    }

    @Test
    public void givingUpAddsNoPermitWhileAnotherOpenerHoldsTheLock() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger attempts = new AtomicInteger();
        AtomicBoolean gaveUp = new AtomicBoolean();
        Semaphore lock = new Semaphore(1);
        StickyAndroidCamera2Opener opener = new StickyAndroidCamera2Opener(activity, "0",
                new Size(640, 360), (width, height) -> {
                    attempts.incrementAndGet();
                    throw new IllegalStateException("busy");
                }, recording(new AtomicReference<>(), gaveUp), lock);
        assertTrue(opener.openCamera());
        // Every attempt throws, and the test waits for the third one, after which the opener gives
        // up.
        waitFor(() -> attempts.get() == 3);
        // Another opener takes the lock once the last attempt has given it back.
        lock.acquire();
        waitFor(gaveUp::get);
        opener.stopBackgroundThread();
        // The count is 0, not 1: the test's acquire holds the only permit, so giving up, which is
        // reported after that acquire, did not release a second one.
        assertEquals(0, lock.availablePermits());
    }
}
