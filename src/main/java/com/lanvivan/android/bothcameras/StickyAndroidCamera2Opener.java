package com.lanvivan.android.bothcameras;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.lanvivan.android.Utilities;

import java.util.concurrent.Semaphore;

/**
 * Opens one camera2 device on its own HandlerThread. It retries after an immediate exception or an
 * onError callback until MAX_NUM_RETRIES attempts are used. An optional shared semaphore keeps
 * only one opener working on a device at a time.
 */
public class StickyAndroidCamera2Opener {
    static final public String TAG = "StickyAndroidCam2Opener";
    /**
     * An attempt is counted only after the lock is acquired. Once 3 attempts have run, the next
     * pass reports the last error to the caller and stops.
     */
    final private int MAX_NUM_RETRIES = 3;
    final private int RETRY_DELAY_IN_MS = 500;

    // handler and thread entities
    private Handler mBackgroundHandler; // background thread that the camera opening runs in
    private HandlerThread mBackgroundThread; // background thread to manage sticky retries

    private Activity mHostingActivity;
    private String mCameraId;
    private Size mPreviewSize; // size of the preview element on the UI
    private Size mCaptureRequestSize; // actual capture request size that we determine from valid capture sizes
    private OnCaptureSizeChosen mSizeChosenResponder; // to be notified when the capture size is chosen
    private CameraDevice.StateCallback mStateCallback; // to be notified when the state of the camera changes
    private CameraDevice mLastKnownDevice; // last known camera device object
    private int mCameraOpenAttempt; // the number of attempts to open the camera
    private int mLastKnownError; // last known error from the camera
    private Semaphore mCameraAccessLock; // permits camera access lock acquisition by an external entity

    // min, max allowable sizes for capture
    private int mMinimumCaptureWidth = 0;
    private int mMinimumCaptureHeight = 0;
    private int mMaximumCaptureWidth = Integer.MAX_VALUE;
    private int mMaximumCaptureHeight = Integer.MAX_VALUE;

    // booleans to track stickiness state
    private boolean mHasFailed = false; // exhausted opening attempts
    private boolean mAbort = false; // to abort the opening process
    private boolean mIsOpening = false; // currently open attempt in progress

    // ------------------------------------------------------------

    // setup the opener
    public StickyAndroidCamera2Opener(Activity hostingActivity, String cameraId, Size previewSize,
        OnCaptureSizeChosen responder, CameraDevice.StateCallback stateCallback, Semaphore cameraAccessSemaphore) {

        mHostingActivity = hostingActivity;
        mCameraId = cameraId;
        mPreviewSize = previewSize;
        mSizeChosenResponder = responder;
        mStateCallback = stateCallback;
        mCameraAccessLock = cameraAccessSemaphore;
        mCameraOpenAttempt = 0;
        mLastKnownError = 0;

        // prepare the background thread
        startBackgroundThread();
    }

    // opens the camera
    public boolean openCamera() {
        // preconditions: hosting activity was setup, this camera id exists, and its not already trying
        // to open with existing background threads...
        if (mHostingActivity == null || mCameraId.equalsIgnoreCase("") || mIsOpening) {
            return false;
        }
        mIsOpening = true;

        // expedite the calls onto the background thread
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                openCameraInternal();
            }
        });

        return true;
    }

    // attempts to open the camera if sane
    private void openCameraInternal() {
        // abort was entered?
        if (mAbort) {
            return;
        }

        // fail out early with retries exhausted...
        if (mCameraOpenAttempt >= MAX_NUM_RETRIES) {
            mStateCallback.onError(mLastKnownDevice, mLastKnownError);
            mHasFailed = true;
            mIsOpening = false;
            // Each attempt has given its permit back already, so none is released here.
            return;
        }

        // attempt open
        try {
            // acquire the lock outside the main thread
            if (mCameraAccessLock != null) {
                // This blocks the background thread, not the caller's thread, until another holder
                // frees the permit.
                mCameraAccessLock.acquire();
            }

            // lock is acquired, now open the camera
            Log.d(TAG, "openCamera " + mCameraId + " attempt: " + mCameraOpenAttempt);
            mCameraOpenAttempt++;
            CameraManager manager = (CameraManager) mHostingActivity.getSystemService(Context.CAMERA_SERVICE);

            // (re)determine the capture request size
            determineCaptureRequestSize(manager);
            // The responder runs on the background thread, before the open request and before each
            // retry.
            mSizeChosenResponder.sizeReady(mCaptureRequestSize.getWidth(), mCaptureRequestSize.getHeight());

            // try open
            manager.openCamera(mCameraId, mLocalStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "openCamera failed immediately for: " + mCameraId, e);

            // try to open the camera again
            mBackgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCameraInternal();
                }
            }, RETRY_DELAY_IN_MS);

            // Returns the permit taken by this attempt so the delayed retry can acquire it again.
            releaseLockIfAvailable();
        }
        // This is cleared once the request is issued or rescheduled, not when the device opens.
        mIsOpening = false;
    }

    // determine the actual capture request size that the camera will need to support
    // based on the min and max specifications and from the camera modes supported
    private void determineCaptureRequestSize(CameraManager manager) throws CameraAccessException {
        // list the supported capture sizes and choose one
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        String sizeMap = "";
        // This loop only builds the log text.
        for (Size choice : map.getOutputSizes(MediaRecorder.class)) {
            sizeMap += choice.getWidth() + "x" + choice.getHeight() + " ";
        }
        Log.v(TAG, "CamId: " + mCameraId + " Possible capture sizes: " + sizeMap);
        mCaptureRequestSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
        Log.i(TAG, "CamId: " + mCameraId + " Capture request size: " + mCaptureRequestSize.toString());
    }

    // set the minimum capture width
    public void setMinimumCaptureWidth(int val) {
        // Values of zero or less are ignored, so the defaults of 0 and Integer.MAX_VALUE stay.
        // Nothing checks that min is at most max. If it is not, no size matches and the fallback
        // size is used.
        if (val > 0) {
            mMinimumCaptureWidth = val;
        }
    }

    // set the maximum capture width
    public void setMaximumCaptureWidth(int val) {
        if (val > 0) {
            mMaximumCaptureWidth = val;
        }
    }

    // set the minimum capture height
    public void setMinimumCaptureHeight(int val) {
        if (val > 0) {
            mMinimumCaptureHeight = val;
        }
    }

    // set the maximum capture height
    public void setMaximumCaptureHeight(int val) {
        if (val > 0) {
            mMaximumCaptureHeight = val;
        }
    }

    // the constraints are passed into this static function
    // to determine the exact capture size that is allowed to be the capture request
    static public Size chooseVideoSize(Size[] choices, int minimumWidth, int minimumHeight, int maximumWidth, int maximumHeight) {
        // The first match in array order wins, whether or not a larger size also fits.
        for (Size size : choices) {
            // capture request should be 16:9 and within width/height constraints
            if (size.getHeight() >= minimumHeight && size.getWidth() >= minimumWidth
                    && size.getHeight() <= maximumHeight && size.getWidth() <= maximumWidth
                    && size.getWidth() == size.getHeight() * 16 / 9) {
                return size;
            }
        }

        // failed to determine; just use the last size
        Log.w(TAG, "Couldn't find any suitable video size");
        // The fallback ignores every constraint. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        return choices[choices.length - 1];
    }

    // choose the video size using the configured min and max constraints
    public Size chooseVideoSize(Size[] choices) {
        return chooseVideoSize(choices, mMinimumCaptureWidth, mMinimumCaptureHeight,
            mMaximumCaptureWidth, mMaximumCaptureHeight);
    }

    // abort the open process
    public void abort() {
        // Only checked when an attempt starts. Nothing in this class sets it back to false.
        mAbort = true;
    }

    public void closeDeviceAsync() {
        if (mLastKnownDevice != null) {
            mLastKnownDevice.close();
        }
    }

    /**
     * Requires the background thread to be running, because stopBackgroundThread sets the handler
     * to null.
     */
    public void closeDevice() {
        // expedite the close
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                closeDeviceAsync();
            }
        });
        // The caller's onClosed runs right away on this thread, before the posted close has run.
        mStateCallback.onClosed(mLastKnownDevice);
    }

    /**
     * Net effect: if a permit is free, the count is unchanged. If the count is 0, one permit is
     * added.
     */
    private void releaseLockIfAvailable() {
        if (mCameraAccessLock != null) {
            mCameraAccessLock.tryAcquire();
            mCameraAccessLock.release();
        }
    }

    // local state change objects happen on the background thread
    private CameraDevice.StateCallback mLocalStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.v(TAG, "cameraId: " + mCameraId + " onOpened...");
            mLastKnownDevice = cameraDevice;
            mStateCallback.onOpened(cameraDevice);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // No retry happens here and the caller's callback is not told.
            mLastKnownDevice = cameraDevice;
            cameraDevice.close();
            releaseLockIfAvailable();
        }

        // sticky operation on error
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.w(TAG, "Camera " + mCameraId + " onError with error: " + error);
            // A device that never reached onOpened comes from a failed open attempt, which still
            // holds the lock.
            boolean attemptHoldsLock = cameraDevice != mLastKnownDevice;
            mLastKnownDevice = cameraDevice;
            mLastKnownError = error;

            // The device close runs while holding the lock, so it cannot overlap another opener
            // that holds it.
            if (cameraDevice != null) {
                // we should acquire the lock and close to retry and not coincide with other opener instances
                if (mCameraAccessLock != null && !attemptHoldsLock) {
                    Utilities.waitUntilAcquired(mCameraAccessLock);
                }
                cameraDevice.close();
                releaseLockIfAvailable();
            }

            // if there is a valid handler, try again on next opportunity
            if (mBackgroundHandler != null) {
                Log.i(TAG, "retrying camdId: " + mCameraId + "...");
                mBackgroundHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openCameraInternal();
                    }
                }, RETRY_DELAY_IN_MS);
            } else {
                Log.e(TAG, "thread down, can't retry, failing...");
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            mLastKnownDevice = camera;
            releaseLockIfAvailable();
        }
    };

    // background thread utilities
    public void startBackgroundThread() {
        // Does nothing if a thread already exists. After stopBackgroundThread it creates a new
        // thread.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("StickyOpenerBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        // stop any sticky retries
        abort();

        // stop the thread gracefully if it's alive, otherwise nullify any handles that are left
        if (mBackgroundThread != null) {
            // quitSafely delivers messages already due and drops future ones, which includes
            // delayed retries. join then waits for the thread to end.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Called on the background thread before each open attempt.
     */
    public interface OnCaptureSizeChosen {
        void sizeReady(int width, int height);
    }

}
