/*
 * Supplies the Robolectric side of the app's tests: fake cameras registered with the shadow
 * CameraManager, granted permissions, surface textures handed to TextureViews, and polling that
 * idles the main looper while background threads work. startCameraScreen builds CameraActivity,
 * waits until the camera fragment is attached, then showPreviews gives the activity's two texture
 * views their surfaces, waits for the fragment's presentation, gives that presentation's two views
 * their surfaces and waits for its readiness flag. The fragment's state is read through field, by
 * reflection on private field names, so renaming those fields breaks the helpers only when a test
 * runs.
 */
package com.lanvivan.android.bothcameras;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the phone's part in tests: cameras, permissions, surfaces and waiting for threads.
 */
final class CameraTestSupport {
    /**
     * Ids under which addBackAndFrontCameras registers the back and the front camera.
     */
    static final String BACK_ID = "0";
    static final String FRONT_ID = "1";

    private CameraTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants camera, microphone and storage permissions to the application shadow so the app's
     * permission checks pass; LaunchBothCameras calls this only after the activity has asked,
     * playing the user's answer.
     */
    static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registers a camera; with no sizes it has no stream configuration map and can't open.
     */
    static void addCamera(String id, int facing, Size... sizes) {
        // Facing is always set; the stream configuration map is set only when sizes are given.
        CameraCharacteristics characteristics =
                ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        if (sizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) {
                map.addOutputSize(size);
            }
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    map.build());
        }
        // The camera is added to the shadow of the app's CameraManager, so the app's own camera
        // queries list it under this id.
        CameraManager manager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    static void addBackAndFrontCameras() {
        // The back camera offers three sizes up to 3840x2160 and the front only 1280x720 and
        // 640x480, so the two cameras differ in their largest size.
        addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK,
                new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720));
        addCamera(FRONT_ID, CameraCharacteristics.LENS_FACING_FRONT,
                new Size(1280, 720), new Size(640, 480));
    }

    /**
     * A snapshot listener that counts the stills that are finished.
     */
    static PresentationRecorder.SnapshotListener countingFinished(final AtomicInteger finished) {
        return new PresentationRecorder.SnapshotListener() {
            @Override
            public void snapshotRunning(int permitsAvailable) {
            }

            @Override
            public void snapshotBufferReady() {
            }

            @Override
            public void snapshotFinished() {
                // Only finished stills are counted; the running and buffer-ready calls are
                // ignored.
                finished.incrementAndGet();
            }
        };
    }

    /**
     * The encoder's part: the recording being made reaches the recorder's scratch file.
     */
    static void writeRecording() throws IOException {
        // Creates an empty video.mp4 in the app's external files directory; if the file already
        // exists createNewFile leaves it and returns false.
        new File(app().getExternalFilesDir(null), "video.mp4").createNewFile();
    }

    /**
     * Gives a TextureView the surface that a compositor would, and tells its listener.
     */
    static void makeAvailable(TextureView view) {
        // An available view is left alone, so a repeated call neither replaces its surface nor
        // notifies its listener a second time.
        if (!view.isAvailable()) {
            SurfaceTexture texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
            // The listener must already be set by the app, or this throws NullPointerException;
            // the reported size is always 640x360.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        }
    }

    /**
     * Idles the main looper until the condition holds, letting background threads run.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second wall-clock limit: a condition that never holds ends in AssertionError after
        // at most about a thousand rounds, since each round sleeps at least 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // idleFor advances the looper's clock by 10 ms and runs the main-thread work due in
            // that time, such as callbacks posted by background threads; the sleep then gives
            // those threads real time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Once the condition holds, whatever is still queued on the main looper runs before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Camera2VideoFragmentDouble cameraFragment(CameraActivity activity) {
        // Null until the fragment is added under this tag.
        return (Camera2VideoFragmentDouble) activity.getFragmentManager()
                .findFragmentByTag("Camera2VideoFragDouble");
    }

    /**
     * The result type is inferred at the call site, so a field of another type fails with
     * ClassCastException there rather than here.
     */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /**
     * Launches CameraActivity and plays the compositor until both cameras preview on screen and
     * on the presentation that is recorded.
     */
    static ActivityController<CameraActivity> startCameraScreen() throws Exception {
        // setup drives the activity through create, start, resume and visible.
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class).setup();
        final CameraActivity activity = controller.get();
        // The fragment is added after setup returns, so its appearance is awaited.
        waitFor(() -> cameraFragment(activity) != null);
        showPreviews(activity);
        return controller;
    }

    static void showPreviews(CameraActivity activity) throws Exception {
        final Camera2VideoFragmentDouble fragment = cameraFragment(activity);
        // The activity's own views get surfaces before the wait for mPresentation; the
        // presentation's views can only get theirs once it exists, and mPresentationReady is
        // awaited last.
        makeAvailable(activity.findViewById(R.id.texture));
        makeAvailable(activity.findViewById(R.id.smallTexture));
        waitFor(() -> field(fragment, "mPresentation") != null);
        LandscapePipPresentation presentation = field(fragment, "mPresentation");
        makeAvailable(presentation.getRearCameraTextureView());
        makeAvailable(presentation.getPipCameraTextureView());
        waitFor(() -> field(fragment, "mPresentationReady"));
    }
}
