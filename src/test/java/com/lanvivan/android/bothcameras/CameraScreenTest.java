/*
 * End-to-end Robolectric tests of the camera screen, using a simulated back and front camera from
 * CameraTestSupport: previews on screen and in the presentation, flipping, recording, stills, PIP
 * controls, keys, settings navigation and camera errors. A session shadow keeps each camera's last
 * repeating request by camera id, so routing is checked through that request's targets. Tests wait
 * with waitFor where results depend on the cameras' opener threads.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScreenTest.RecordingSessionShadow.class)
public class CameraScreenTest {

    /**
     * Keeps the last repeating request of each camera, by camera id.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSessionShadow extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so setUp clears it before each test; a later session for the same camera
         * overwrites the entry.
         */
        static final Map<String, CaptureRequest> sRequests = new ConcurrentHashMap<>();
        @RealObject
        private CameraCaptureSessionImpl mSession;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                android.hardware.camera2.CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            sRequests.put(mSession.getDevice().getId(), request);
            // Returns a fixed sequence id; no request reaches a real camera.
            return 1;
        }
    }

    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;
    private Camera2VideoFragmentDouble mFragment;
    private LandscapePipPresentation mPresentation;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        RecordingSessionShadow.sRequests.clear();
        grantAllPermissions();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private void start() throws Exception {
        addBackAndFrontCameras();
        mController = startCameraScreen();
        mActivity = mController.get();
        mFragment = cameraFragment(mActivity);
        mPresentation = field(mFragment, "mPresentation");
    }

    /**
     * True only for a request with two targets, the on-screen view and the given presentation
     * surface, so a session built before the presentation was ready doesn't match.
     */
    private boolean targets(String cameraId, Surface presentationSurface) {
        CaptureRequest request = RecordingSessionShadow.sRequests.get(cameraId);
        return request != null && request.getTargets().size() == 2
                && request.getTargets().contains(presentationSurface);
    }

    private PresentationRecorder recorder() {
        return field(mFragment, "mRecorder");
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper, such as toasts and button
        // updates.
        shadowOf(mActivity.getMainLooper()).idle();
    }

    private String recordButtonText() {
        return ((Button) mActivity.findViewById(R.id.fab_video)).getText().toString();
    }

    @Test
    public void bothCamerasPreviewOnScreenAndInThePresentation() throws Exception {
        start();
        waitFor(() -> targets(BACK_ID, mPresentation.getRearCameraTextureViewSurface())
                && targets(FRONT_ID, mPresentation.getPipCameraTextureViewSurface()));
        // After both sessions are configured, the shared permit is back to one.
        assertEquals(1, ((Semaphore) field(mFragment, "mCameraOpenCloseLock")).availablePermits());
        // Back camera's 16:9 size within 1920x1080, front's first 16:9 size.
        assertEquals(new Size(1920, 1080), ((Size[]) field(mFragment, "mPreviewSizes"))[0]);
        assertEquals(new Size(1280, 720), ((Size[]) field(mFragment, "mPreviewSizes"))[1]);
    }

    @Test
    public void flipSwapsTheFullFrameAndThePipCamera() throws Exception {
        start();
        waitFor(() -> targets(BACK_ID, mPresentation.getRearCameraTextureViewSurface()));
        click(R.id.ib_flipCameras);
        // After the flip, the back camera feeds the presentation's PIP surface and the front
        // camera its rear surface.
        waitFor(() -> targets(BACK_ID, mPresentation.getPipCameraTextureViewSurface())
                && targets(FRONT_ID, mPresentation.getRearCameraTextureViewSurface()));
    }

    @Test
    public void recordButtonStartsAndStopsARecording() throws Exception {
        start();
        click(R.id.fab_video);
        assertEquals(mActivity.getString(R.string.stop), recordButtonText());
        // The fragment's rotation lock shows up as a portrait orientation request from the
        // activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
        MediaRecorder mediaRecorder = field(recorder(), "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
        writeRecording();

        click(R.id.fab_video);
        assertEquals(mActivity.getString(R.string.record), recordButtonText());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
                mActivity.getRequestedOrientation());
        // Prepared again for the next recording.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(mediaRecorder).getState());
        String path = ShadowToast.getTextOfLatestToast();
        assertEquals(recorder().getFilePath(), path);
        // The saved file sits in Pictures/BothCameras and is named with 17 digits plus .mp4.
        assertTrue(path, path.matches(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/BothCameras/\\d{17}\\.mp4"));
        assertTrue(new File(path).exists());
    }

    @Test
    public void leavingTheScreenEndsTheRecording() throws Exception {
        start();
        click(R.id.fab_video);
        writeRecording();
        // Pausing ends the recording the way the stop button does: the orientation is unlocked,
        // the button reset, and an .mp4 path recorded.
        mController.pause();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
                mActivity.getRequestedOrientation());
        assertEquals(mActivity.getString(R.string.record), recordButtonText());
        assertTrue(recorder().getFilePath().endsWith(".mp4"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoButtonSavesAStillAndWaitsForAFreeBuffer() throws Exception {
        start();
        PresentationRecorder recorder = recorder();
        // Six stills still being saved: the next one takes the last buffer.
        ((Semaphore) field(recorder, "mImageReaderPermits")).acquire(6);
        click(R.id.fab_photo);
        // The shot took the last buffer, so snapshotRunning saw 0 and disabled the button.
        assertFalse(mActivity.findViewById(R.id.fab_photo).isEnabled());

        // The GPU's part: a frame arrives and the blit reaches the ImageReader.
        recorder.onFrameAvailable(null);
        ImageReader reader = field(recorder, "mImageReader");
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.RED);
        reader.getSurface().unlockCanvasAndPost(canvas);

        final File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BothCameras");
        // The button comes back on through snapshotFinished once the still is written.
        waitFor(() -> mActivity.findViewById(R.id.fab_photo).isEnabled());
        File[] stills = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, stills.length);
        try (FileInputStream in = new FileInputStream(stills[0])) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void pipFollowsSliderDragAndResetAndIsReadBackOnResume() throws Exception {
        start();
        View pip = mActivity.findViewById(R.id.smallTexture);
        View fullFrame = mActivity.findViewById(R.id.texture);
        SeekBar slider = mActivity.findViewById(R.id.sb_pipSizeSlider);
        // Calling the listener with fromUser true stands in for a user moving the slider.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 40, true);
        assertEquals(40, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_SIZE, 0));
        assertEquals(40 * fullFrame.getWidth() / 100, pip.getLayoutParams().width);
        View presentationPip = mPresentation.getPipCameraTextureView();
        // The presentation's PIP gets the same 40 percent, of its own rear view.
        assertEquals(40 * mPresentation.getRearCameraTextureView().getWidth() / 100,
                presentationPip.getLayoutParams().width);

        // Dragging by a tenth of the view's width moves the PIP by 10 percent.
        drag(pip, fullFrame.getWidth() / 10f);
        // The default left of 5 plus the drag's 10 gives 15.
        assertEquals(15, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, 0));
        click(R.id.fab_video);
        // While recording with the preference off, the drag is ignored and the left stays at 15.
        drag(pip, fullFrame.getWidth() / 10f);
        assertEquals(15, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, 0));
        mPrefs.edit().putBoolean(CameraActivity.PREF_MOVE_PIP_WHILE_SHOOTING, true).commit();
        drag(pip, fullFrame.getWidth() / 10f);
        // With the preference on, the same drag moves the PIP again: 15 + 10 = 25.
        assertEquals(25, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, 0));
        click(R.id.fab_video);

        // Reset restores the resource defaults of 25, 5 and 70 and moves the slider to match.
        click(R.id.resetPip);
        assertEquals(25, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_SIZE, 0));
        assertEquals(5, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, 0));
        assertEquals(70, mPrefs.getInt(CameraActivity.PREF_KEY_PIP_TOP_PCT, 0));
        assertEquals(25, slider.getProgress());

        // A value changed outside the fragment is read back by the next resume, and both the
        // slider and the PIP width follow it.
        mPrefs.edit().putInt(CameraActivity.PREF_KEY_PIP_SIZE, 30).commit();
        mController.pause().resume();
        shadowOf(mActivity.getMainLooper()).idle();
        assertEquals(30, slider.getProgress());
        assertEquals(30 * fullFrame.getWidth() / 100, pip.getLayoutParams().width);
    }

    private void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        // Down at (10, 10), then a purely horizontal move by dx and an up; only the down-to-move
        // distance counts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    @Test
    public void infoOpensSettingsAndUpComesBack() throws Exception {
        start();
        click(R.id.info);
        assertTrue(mActivity.getFragmentManager().findFragmentById(R.id.container)
                instanceof SettingsFragment);
        mActivity.onNavigateUp();
        shadowOf(mActivity.getMainLooper()).idle();
        assertSame(mFragment, mActivity.getFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void keysDoWhatTheirPreferenceSaysAndHeldKeysActOnce() throws Exception {
        start();
        Semaphore permits = field(recorder(), "mImageReaderPermits");
        mPrefs.edit().putString(CameraActivity.PREF_KEY_USE_VOLUME_UP, "0")
                .putString(CameraActivity.PREF_KEY_USE_VOLUME_DOWN, "1")
                .putString(CameraActivity.PREF_KEY_USE_CAMERA_KEY, "2")
                .putString(CameraActivity.PREF_KEY_USE_ENTER_KEY, "2").commit();
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertFalse(press(KeyEvent.KEYCODE_A, 0));
        // Volume down is set to "1", so it takes a still and uses one buffer permit.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(6, permits.availablePermits());
        assertTrue(press(KeyEvent.KEYCODE_CAMERA, 0));
        assertEquals(mActivity.getString(R.string.stop), recordButtonText());
        // The key is held: its repeats leave the recording running.
        press(KeyEvent.KEYCODE_CAMERA, 1);
        assertEquals(mActivity.getString(R.string.stop), recordButtonText());
        // Enter is also set to "2", so it stops the recording the camera key started.
        assertTrue(press(KeyEvent.KEYCODE_ENTER, 0));
        assertEquals(mActivity.getString(R.string.record), recordButtonText());
    }

    private boolean press(int keyCode, int repeat) {
        long now = SystemClock.uptimeMillis();
        // Goes through the activity's onKeyDown with the given repeat count, which is how the
        // held-key case is simulated.
        return mActivity.onKeyDown(keyCode,
                new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    @Test
    public void aCameraThatNeverOpensShowsAnErrorAfterTheRetries() throws Exception {
        // Only the back camera gets a stream size.
        addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080));
        // No stream configuration: every attempt to open it fails.
        addCamera(FRONT_ID, CameraCharacteristics.LENS_FACING_FRONT);
        mController = startCameraScreenWithoutPresentation();
        final String error = mActivity.getString(R.string.error_toomanycameras);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Even after the failed opens, the shared permit ends at one.
        assertEquals(1, ((Semaphore) field(mFragment, "mCameraOpenCloseLock")).availablePermits());
    }

    @Test
    public void noFrontCameraShowsTheCamera2Error() throws Exception {
        // With no front camera, openCamerasIfReady finds no front id and shows the Camera2 error
        // before opening anything.
        addCamera(BACK_ID, CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080));
        mController = startCameraScreenWithoutPresentation();
        shadowOf(mActivity.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.error_camera2api),
                ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<CameraActivity> startCameraScreenWithoutPresentation()
            throws Exception {
        ActivityController<CameraActivity> controller =
                org.robolectric.Robolectric.buildActivity(CameraActivity.class).setup();
        mActivity = controller.get();
        shadowOf(mActivity.getMainLooper()).idle();
        mFragment = cameraFragment(mActivity);
        // Both texture views are handed to makeAvailable so that openCamerasIfReady runs; the
        // presentation isn't waited for.
        makeAvailable(mActivity.findViewById(R.id.texture));
        makeAvailable(mActivity.findViewById(R.id.smallTexture));
        return controller;
    }
}
