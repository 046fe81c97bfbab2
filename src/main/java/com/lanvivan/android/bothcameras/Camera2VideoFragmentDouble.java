/*
 * Shows the back and front cameras together, one filling the main texture view and one in a
 * draggable, resizable picture-in-picture view, and feeds both streams into a presentation on the
 * recorder's virtual display so that recordings and stills match the screen. onResume reads the
 * PIP placement from preferences, resumes the recorder, starts polling for the presentation and
 * opens both cameras once both texture views have surfaces. Each camera's size callback fits its
 * view, and its open callback starts a capture session. Flipping and the poller reroute both
 * cameras by rebuilding their sessions. onPause undoes this in order: it stops any recording,
 * closes the cameras, then the presentation, then the recorder.
 */
package com.lanvivan.android.bothcameras;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lanvivan.android.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The camera screen: previews the back and the front camera at once, one full frame and one as a
 * picture-in-picture (PIP), and records or snaps the same picture composed on a
 * LandscapePipPresentation through a PresentationRecorder.
 */
public class Camera2VideoFragmentDouble extends Fragment
        implements View.OnClickListener, View.OnKeyListener {
    private static final String TAG = "Camera2VideoFragDouble";

    /**
     * Indices of the cameras in the per-camera arrays.
     */
    private static final int BACK = 0;
    private static final int FRONT = 1;
    /**
     * Indexed by BACK and FRONT; openCamerasIfReady matches each camera id's LENS_FACING against
     * these values.
     */
    private static final int[] LENS_FACING = {
            CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};

    /**
     * Delay between checks in mPresentationPoller while the recorder's display, the presentation's
     * surfaces or a preview size is still missing.
     */
    private static final int PRESENTATION_POLL_MS = 100;

    /**
     * Lets the activity lock its orientation while recording.
     */
    public interface SetRotationLockListener {
        /**
         * toggleRecording casts the host activity to this interface, so an activity that doesn't
         * implement it fails there with a ClassCastException.
         */
        void setRotationLock(boolean lockState);
    }

    /**
     * One permit shared by both openers, so only one camera opens at a time. An opener keeps it
     * until the fragment gives it back once that camera's capture session is set up.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * A non-null back opener means the cameras are open or opening, which openCamerasIfReady uses
     * as its guard. closeCameras nulls these first so that a camera finishing its open afterwards
     * can tell the screen was left.
     */
    private final StickyAndroidCamera2Opener[] mOpeners = new StickyAndroidCamera2Opener[2];
    /**
     * Set in onOpened on the opener's thread, and null before the camera opens or after
     * closeCamera.
     */
    private final CameraDevice[] mCameraDevices = new CameraDevice[2];
    /**
     * Written by SizeResponder when an opener picks a size; the poller waits for both entries
     * before it marks the presentation ready.
     */
    private final Size[] mPreviewSizes = new Size[2];

    private AutoFitTextureView mTextureView;
    private AutoFitTextureView mSmallTextureView;
    /**
     * Wrap the two views' SurfaceTextures. Both are created in openCamerasIfReady and released in
     * closeCameras; startPreview picks between them by role (full frame or PIP), not by camera.
     */
    private Surface mTextureSurface;
    private Surface mSmallTextureSurface;
    private Button mRecordButton;
    private View mPhotoButton;
    private SeekBar mPipSizeSlider;

    private PresentationRecorder mRecorder;
    private LandscapePipPresentation mPresentation;
    /**
     * True only once the presentation's surfaces and both preview sizes exist; until then previews
     * go to the screen alone. Reset in onPause.
     */
    private boolean mPresentationReady = false;
    /**
     * Session callbacks, repeating requests, toasts and button updates all run on the main looper
     * through this handler.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private boolean mIsRecording = false;
    /**
     * False means the back camera fills the main view and the front camera is the PIP.
     */
    private boolean mFrontIsFullFrame = false;

    /**
     * PIP size and its top left corner, in percent of the full-frame view.
     */
    private int mPipSizePct;
    private int mPipLeftPct;
    private int mPipTopPct;

    public static Camera2VideoFragmentDouble newInstance() {
        return new Camera2VideoFragmentDouble();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; resumed and paused with every resume and pause, and
        // finished in onDestroy.
        mRecorder = new PresentationRecorder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_2cameras_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTextureView = view.findViewById(R.id.texture);
        mSmallTextureView = view.findViewById(R.id.smallTexture);
        mRecordButton = view.findViewById(R.id.fab_video);
        mPhotoButton = view.findViewById(R.id.fab_photo);
        mPipSizeSlider = view.findViewById(R.id.sb_pipSizeSlider);
        // Both views share one listener; openCamerasIfReady checks both, so whichever view becomes
        // available second triggers the open.
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mSmallTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mRecordButton.setOnClickListener(this);
        mPhotoButton.setOnClickListener(this);
        view.findViewById(R.id.ib_flipCameras).setOnClickListener(this);
        view.findViewById(R.id.resetPip).setOnClickListener(this);
        view.findViewById(R.id.info).setOnClickListener(this);
        mPipSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from onResume and the reset button arrive with fromUser false,
                // so they don't save the PIP a second time.
                if (fromUser) {
                    setPip(progress, mPipLeftPct, mPipTopPct);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mSmallTextureView.setOnTouchListener(mPipDragListener);
        // The PIP is placed in percent of the full-frame view, so it follows that view's layout.
        mTextureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placePip();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resource defaults apply only where no PIP value has been saved yet.
        int[] pip = defaultPip();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPipSizePct = prefs.getInt(CameraActivity.PREF_KEY_PIP_SIZE, pip[0]);
        mPipLeftPct = prefs.getInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, pip[1]);
        mPipTopPct = prefs.getInt(CameraActivity.PREF_KEY_PIP_TOP_PCT, pip[2]);
        mPipSizeSlider.setProgress(mPipSizePct);
        // Before the first layout the full-frame view is 0 wide, which gives a 0x0 PIP; the layout
        // listener places it again once the view has a size.
        placePip();

        mRecorder.onResume(getActivity());
        // The poller reschedules itself until the presentation is ready; onPause removes it.
        mUiHandler.post(mPresentationPoller);
        // When returning from settings, the views may already have surfaces; otherwise the surface
        // listener makes this call later.
        openCamerasIfReady();
    }

    @Override
    public void onPause() {
        // Stopped first so the poller can't create a presentation while the screen is torn down.
        mUiHandler.removeCallbacks(mPresentationPoller);
        // Stopping through toggleRecording also releases the rotation lock and shows the file
        // path, as the stop button does.
        if (mIsRecording) {
            toggleRecording();
        }
        closeCameras();
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
        mPresentationReady = false;
        mRecorder.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRecorder.finish();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_video:
                toggleRecording();
                break;
            case R.id.fab_photo:
                mRecorder.takeScreenShot(mSnapshotListener);
                break;
            case R.id.ib_flipCameras:
                flipCameras();
                break;
            case R.id.resetPip:
                // setPip saves the defaults. The slider is moved afterwards with fromUser false,
                // so nothing is saved twice.
                int[] pip = defaultPip();
                setPip(pip[0], pip[1], pip[2]);
                mPipSizeSlider.setProgress(pip[0]);
                break;
            case R.id.info:
                // Replacing this fragment pauses it, which closes the cameras; the back stack
                // entry lets back navigation restore it, and onResume then reopens them.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
                break;
            default:
                break;
        }
    }

    /**
     * Acts on a hardware key as its preference says: "1" takes a photo, "2" starts or stops a
     * recording. Other values and keys return false, so the system still handles them.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        String prefKey;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                prefKey = CameraActivity.PREF_KEY_USE_VOLUME_UP;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                prefKey = CameraActivity.PREF_KEY_USE_VOLUME_DOWN;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                prefKey = CameraActivity.PREF_KEY_USE_CAMERA_KEY;
                break;
            case KeyEvent.KEYCODE_ENTER:
                prefKey = CameraActivity.PREF_KEY_USE_ENTER_KEY;
                break;
            default:
                return false;
        }
        // An unset preference reads as "0", which falls to the default branch and leaves the key
        // unhandled.
        switch (PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(prefKey, "0")) {
            case "1":
                mRecorder.takeScreenShot(mSnapshotListener);
                return true;
            case "2":
                toggleRecording();
                return true;
            default:
                return false;
        }
    }

    private void toggleRecording() {
        // Starting a recording locks rotation before the recorder starts; stopping unlocks it only
        // after the recorder is prepared again.
        SetRotationLockListener rotationLock = (SetRotationLockListener) getActivity();
        if (!mIsRecording) {
            rotationLock.setRotationLock(true);
            mRecorder.startRecording();
            mIsRecording = true;
            mRecordButton.setText(R.string.stop);
        } else {
            mRecorder.stopRecording();
            // The stopped recorder gives up its surface; prepare the next one right away.
            mRecorder.init_recorder();
            mIsRecording = false;
            rotationLock.setRotationLock(false);
            mRecordButton.setText(R.string.record);
            // getFilePath is read after the stop, so the toast names the file just finished.
            showToast(mRecorder.getFilePath());
        }
    }

    /**
     * Swaps which camera is full frame and which is the PIP, on screen and in the presentation.
     */
    private void flipCameras() {
        // Each camera's role changes, so both views are refitted to the other camera's size before
        // the sessions are rebuilt.
        mFrontIsFullFrame = !mFrontIsFullFrame;
        applyPreviewSize(BACK);
        applyPreviewSize(FRONT);
        restartPreviews();
    }

    private int fullFrameCamera() {
        return mFrontIsFullFrame ? FRONT : BACK;
    }

    /**
     * The view follows the role, so after a flip the same camera is drawn in the other view.
     */
    private AutoFitTextureView textureViewFor(int camera) {
        return camera == fullFrameCamera() ? mTextureView : mSmallTextureView;
    }

    /**
     * One of the Surface.ROTATION_* values, which the transform in applyPreviewSize needs.
     */
    private int displayRotation() {
        return getActivity().getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Fits the camera's view to its preview size and the display's rotation.
     */
    private void applyPreviewSize(int camera) {
        Size size = mPreviewSizes[camera];
        // Returns early until the opener has reported a size, or once the fragment is detached.
        if (size == null || getActivity() == null) {
            return;
        }
        AutoFitTextureView view = textureViewFor(camera);
        // In landscape the ratio keeps the sensor's order; in portrait it is swapped, so 1920x1080
        // gives 1080:1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setAspectRatio(size.getWidth(), size.getHeight());
        } else {
            view.setAspectRatio(size.getHeight(), size.getWidth());
        }
        Utilities.configureTransformSixteenBy9(view, size, displayRotation());
    }

    private void openCamerasIfReady() {
        // Both views need a SurfaceTexture, and a non-null back opener means an open is already
        // under way.
        if (mOpeners[BACK] != null || !mTextureView.isAvailable()
                || !mSmallTextureView.isAvailable()) {
            return;
        }
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIds = new String[2];
        try {
            // The first id facing each direction wins; later cameras with the same facing are
            // skipped.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.LENS_FACING);
                for (int camera = BACK; camera <= FRONT; camera++) {
                    // A camera that doesn't report LENS_FACING is never chosen.
                    if (cameraIds[camera] == null && facing != null
                            && facing == LENS_FACING[camera]) {
                        cameraIds[camera] = cameraId;
                    }
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot list the cameras", e);
        }
        if (cameraIds[BACK] == null || cameraIds[FRONT] == null) {
            showToast(getString(R.string.error_camera2api));
            return;
        }
        mTextureSurface = new Surface(mTextureView.getSurfaceTexture());
        mSmallTextureSurface = new Surface(mSmallTextureView.getSurfaceTexture());
        for (int camera = BACK; camera <= FRONT; camera++) {
            // Each opener is given the size of the view its camera fills now, so the full-frame
            // camera gets the large view's size and the PIP camera the small one's.
            TextureView view = textureViewFor(camera);
            mOpeners[camera] = new StickyAndroidCamera2Opener(activity, cameraIds[camera],
                    new Size(view.getWidth(), view.getHeight()), new SizeResponder(camera),
                    new CameraStateCallback(camera), mCameraOpenCloseLock);
            // Caps the capture size at 1920x1080; in the screen test the back camera gets exactly
            // that.
            mOpeners[camera].setMaximumCaptureWidth(1920);
            mOpeners[camera].setMaximumCaptureHeight(1080);
        }
        // Both openers start at once; mCameraOpenCloseLock makes the second wait until the first
        // camera's session is configured.
        mOpeners[BACK].openCamera();
        mOpeners[FRONT].openCamera();
    }

    private void closeCameras() {
        // Clearing mOpeners before aborting lets an onOpened that arrives later see null and close
        // its camera itself.
        StickyAndroidCamera2Opener[] openers = mOpeners.clone();
        Arrays.fill(mOpeners, null);
        for (StickyAndroidCamera2Opener opener : openers) {
            if (opener != null) {
                opener.abort();
            }
        }
        // An opener may be waiting for the permit that the other camera holds; hand it on so
        // that its thread can end.
        releaseCameraLock();
        // Devices are closed after the openers are aborted, so no new device appears between these
        // calls and the openers' ends.
        closeCamera(BACK);
        closeCamera(FRONT);
        for (StickyAndroidCamera2Opener opener : openers) {
            if (opener != null) {
                opener.stopBackgroundThread();
            }
        }
        // A second release after the threads have stopped leaves exactly one permit for the next
        // onResume, whatever an opener took in between.
        releaseCameraLock();
        // Both surfaces are created and released together, so checking one is enough.
        if (mTextureSurface != null) {
            mTextureSurface.release();
            mSmallTextureSurface.release();
            mTextureSurface = null;
            mSmallTextureSurface = null;
        }
    }

    /**
     * Closing the device closes its capture session too.
     */
    private void closeCamera(int camera) {
        // Null-safe, so a repeat call is a no-op. It is called from the opener's thread in
        // onOpened and from the main thread in closeCameras.
        if (mCameraDevices[camera] != null) {
            mCameraDevices[camera].close();
            mCameraDevices[camera] = null;
        }
    }

    /**
     * Leaves exactly one permit, whether or not this thread's opener took it.
     */
    private void releaseCameraLock() {
        // With the permit held (0 available), tryAcquire fails and release gives 1; with 1
        // available, tryAcquire takes it and release gives it back, so the result is 1 either way.
        mCameraOpenCloseLock.tryAcquire();
        mCameraOpenCloseLock.release();
    }

    /**
     * (Re)starts the camera's repeating request to its on-screen view and, once the presentation
     * is ready, to its view in the presentation too.
     */
    private void startPreview(final int camera) {
        CameraDevice device = mCameraDevices[camera];
        // Returns if the camera isn't open yet; onOpened calls this again once it is.
        if (device == null) {
            return;
        }
        try {
            boolean fullFrame = camera == fullFrameCamera();
            // The buffer matches the opener's chosen size, so frames arrive at that size and
            // applyPreviewSize's transform fits them to the view.
            textureViewFor(camera).getSurfaceTexture().setDefaultBufferSize(
                    mPreviewSizes[camera].getWidth(), mPreviewSizes[camera].getHeight());
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(fullFrame ? mTextureSurface : mSmallTextureSurface);
            // The full-frame camera feeds the presentation's rear view and the PIP camera its PIP
            // view; before the presentation is ready, each session has the on-screen target only.
            if (mPresentationReady) {
                surfaces.add(fullFrame ? mPresentation.getRearCameraTextureViewSurface()
                        : mPresentation.getPipCameraTextureViewSurface());
            }
            final CaptureRequest.Builder builder =
                    device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }
            // A new session replaces the device's previous one, which is how a flip or the poller
            // reroutes a camera.
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        session.setRepeatingRequest(builder.build(), null, mUiHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "Cannot start the preview of camera " + camera, e);
                    }
                    // The permit is handed back on success and on every failure path, so the other
                    // opener isn't left waiting.
                    releaseCameraLock();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    showToast(getString(R.string.error_camera2api));
                    releaseCameraLock();
                }
            }, mUiHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot set up camera " + camera, e);
            showToast(getString(R.string.error_camera2api));
            releaseCameraLock();
        }
    }

    /**
     * Routes both cameras to their current views, on screen and, once ready, in the presentation.
     */
    private void restartPreviews() {
        // The presentation learns both sizes by role before the sessions are rebuilt; after a
        // flip, the front camera's size goes to the rear view.
        if (mPresentationReady) {
            int fullFrame = fullFrameCamera();
            mPresentation.setRearCameraPreviewSize(mPreviewSizes[fullFrame]);
            mPresentation.setPipCameraPreviewSize(mPreviewSizes[fullFrame == BACK ? FRONT : BACK]);
        }
        startPreview(BACK);
        startPreview(FRONT);
    }

    /**
     * Shows the presentation once the recorder's virtual display is up, and routes the cameras
     * to it once its surfaces and both preview sizes are there.
     */
    private final Runnable mPresentationPoller = new Runnable() {
        @Override
        public void run() {
            // At most one presentation per resume, shown on the display of the recorder's virtual
            // display once the recorder is prepared.
            if (mPresentation == null && mRecorder.isPrepared()) {
                mPresentation = new LandscapePipPresentation(getActivity(),
                        mRecorder.getVirtualDisplay().getDisplay());
                mPresentation.show();
            }
            if (mPresentation != null && mPresentation.isSurfaceReady()
                    && mPreviewSizes[BACK] != null && mPreviewSizes[FRONT] != null) {
                // Matches the presentation's drawing to the rotation the recorder was configured
                // with.
                mPresentation.setSurfaceRotation(mRecorder.getConfiguredRotation());
                mPresentationReady = true;
                // Pushes the current PIP placement to the now-ready presentation.
                placePip();
                restartPreviews();
            } else {
                // Once the ready branch runs, the poller stops rescheduling itself.
                mUiHandler.postDelayed(this, PRESENTATION_POLL_MS);
            }
        }
    };

    /**
     * @return the default PIP size, left and top, in percent of the full-frame view
     */
    private int[] defaultPip() {
        // The top edge is derived as 100 minus the size minus the bottom margin, so a size of 25
        // with a bottom margin of 5 gives a top of 70, as the reset test expects.
        Resources resources = getResources();
        int size = resources.getInteger(R.integer.pipDefaultSizePct);
        return new int[]{size, resources.getInteger(R.integer.pipDefaultLeftMarginPct),
                100 - size - resources.getInteger(R.integer.pipDefaultBottomMarginPct)};
    }

    /**
     * Stores the PIP's size and place, and shows them on screen and in the presentation.
     */
    private void setPip(int sizePct, int leftPct, int topPct) {
        mPipSizePct = sizePct;
        mPipLeftPct = leftPct;
        mPipTopPct = topPct;
        // apply() writes asynchronously; onResume reads these keys back.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt(CameraActivity.PREF_KEY_PIP_SIZE, sizePct)
                .putInt(CameraActivity.PREF_KEY_PIP_LEFT_PCT, leftPct)
                .putInt(CameraActivity.PREF_KEY_PIP_TOP_PCT, topPct)
                .apply();
        placePip();
    }

    private void placePip() {
        int width = mTextureView.getWidth();
        int height = mTextureView.getHeight();
        ViewGroup.LayoutParams params = mSmallTextureView.getLayoutParams();
        // The same percent scales width and height, so the PIP keeps the full-frame view's aspect:
        // 25% of 1080x1920 is 270x480.
        params.width = mPipSizePct * width / 100;
        params.height = mPipSizePct * height / 100;
        mSmallTextureView.setLayoutParams(params);
        // The full-frame view's own left and top are added because AutoFitTextureView may leave it
        // smaller than its parent; 5% of a 1080-wide view adds 54 px.
        mSmallTextureView.setTranslationX(mTextureView.getLeft() + mPipLeftPct * width / 100);
        mSmallTextureView.setTranslationY(mTextureView.getTop() + mPipTopPct * height / 100);
        if (mPresentationReady) {
            // The presentation is given percents, not screen pixels, so it can scale them to its
            // own rear view.
            mPresentation.setPipOffsetFromTopLeft(new Size(mPipLeftPct, mPipTopPct), mPipSizePct);
        }
    }

    /**
     * Drags the PIP within the full-frame view; while recording only if the preference allows it.
     */
    private final View.OnTouchListener mPipDragListener = new View.OnTouchListener() {
        // The raw pointer position and the PIP's percents at touch-down; each move is measured
        // from these, so moving the view under the finger doesn't skew the delta.
        private float mDownX;
        private float mDownY;
        private int mDownLeftPct;
        private int mDownTopPct;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false while recording ignores the whole gesture unless the preference
            // allows moving the PIP.
            if (mIsRecording && !PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(CameraActivity.PREF_MOVE_PIP_WHILE_SHOOTING, false)) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDownLeftPct = mPipLeftPct;
                mDownTopPct = mPipTopPct;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Keeps the PIP inside the view: left plus size stays at most 100, so a size of 25
                // clamps left and top to 0..75.
                int maxPct = 100 - mPipSizePct;
                // Converts pixels to percent of the full-frame width, so a 108 px drag on a
                // 1080-wide view adds 10. Math.max(1, ...) avoids dividing by zero before layout.
                int leftPct = mDownLeftPct + Math.round(
                        (event.getRawX() - mDownX) * 100 / Math.max(1, mTextureView.getWidth()));
                int topPct = mDownTopPct + Math.round(
                        (event.getRawY() - mDownY) * 100 / Math.max(1, mTextureView.getHeight()));
                setPip(mPipSizePct, Math.max(0, Math.min(maxPct, leftPct)),
                        Math.max(0, Math.min(maxPct, topPct)));
            }
            // Consuming ACTION_DOWN is what makes the later move events reach this listener.
            return true;
        }
    };

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                        int height) {
                    // Either view's surface may come first; the call opens nothing until both are
                    // available.
                    openCamerasIfReady();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                        int height) {
                    applyPreviewSize(BACK);
                    applyPreviewSize(FRONT);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release its SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            };

    /**
     * Keeps the photo button disabled while no ImageReader buffer is left.
     */
    private final PresentationRecorder.SnapshotListener mSnapshotListener =
            new PresentationRecorder.SnapshotListener() {
                @Override
                public void snapshotRunning(int permitsAvailable) {
                    // Called with the buffers still free after this shot; when the shot takes the
                    // last one, 0 disables the button.
                    setPhotoButtonEnabled(permitsAvailable > 0);
                }

                @Override
                public void snapshotBufferReady() {
                }

                @Override
                public void snapshotFinished() {
                    setPhotoButtonEnabled(true);
                }
            };

    /**
     * Posting makes the change on the main thread, whichever thread the snapshot listener is
     * called from.
     */
    private void setPhotoButtonEnabled(final boolean enabled) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mPhotoButton.setEnabled(enabled);
            }
        });
    }

    private void showToast(final String text) {
        // Does nothing once detached, so callbacks arriving after the screen is left don't crash;
        // runOnUiThread lets opener threads call it.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Keeps the size an opener chose and fits the camera's view to it.
     */
    private class SizeResponder implements StickyAndroidCamera2Opener.OnCaptureSizeChosen {
        /**
         * Index into the per-camera arrays, BACK or FRONT.
         */
        private final int mCamera;

        SizeResponder(int camera) {
            mCamera = camera;
        }

        @Override
        public void sizeReady(int width, int height) {
            // The size is stored at once on the calling thread, where the poller can see it, while
            // the view refit is posted to the main thread.
            mPreviewSizes[mCamera] = new Size(width, height);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyPreviewSize(mCamera);
                }
            });
        }
    }

    /**
     * Runs on the camera's opener thread.
     */
    private class CameraStateCallback extends CameraDevice.StateCallback {
        private final int mCamera;

        CameraStateCallback(int camera) {
            mCamera = camera;
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stored before the check so that closeCamera below can close it.
            mCameraDevices[mCamera] = cameraDevice;
            if (mOpeners[mCamera] == null) {
                // The screen was left while this camera opened.
                closeCamera(mCamera);
                // No session will be configured to hand the permit back, so it is released here.
                releaseCameraLock();
                return;
            }
            startPreview(mCamera);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Only the device is closed; its array entry stays until closeCameras or the next open
            // overwrites it.
            cameraDevice.close();
        }

        /**
         * The opener calls this only once its retries are used up.
         */
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, "Camera " + mCamera + " failed to open, error " + error);
            showToast(getString(R.string.error_toomanycameras));
        }
    }
}
