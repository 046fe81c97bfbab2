/*
 * Renders a virtual display into an MP4 recording and, on request, into JPEG screenshots. onResume
 * starts a render thread that sets up EGL, a SurfaceTexture behind the virtual display, and a
 * MediaRecorder input surface. Each frame the display produces is drawn by drawFrame onto the
 * recorder surface and, when a screenshot is pending, onto an ImageReader surface whose images go
 * to ImageSaver on a four-thread pool. A semaphore sized to the ImageReader buffer count limits
 * outstanding screenshots. onPause tears down threads and GL state, and stopRecording moves the
 * scratch video into a public folder.
 */
package com.lanvivan.android.bothcameras;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.lanvivan.android.bothcameras.external.ImageSaver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class PresentationRecorder implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, SurfaceTexture.OnFrameAvailableListener {
    public static final String TAG = "PresentationRecorder";
    public static final String DISPLAY_NAME = "RecordingPresentationVirtualDisplay";
    private static final String VIDEO_DIR = "BothCameras";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Reused on every frame to hold the SurfaceTexture transform, so drawFrame allocates nothing;
     * it is only touched on the render thread.
     */
    private final float[] mTmpMatrix = new float[16];
    private final int IMAGE_READER_BUFFER_SIZE = 7;
    /**
     * One permit per ImageReader buffer (7), so at most that many screenshots can be requested
     * before the ImageSaver instances, which receive this semaphore, hand permits back.
     */
    private final Semaphore mImageReaderPermits = new Semaphore(IMAGE_READER_BUFFER_SIZE);
    private ExecutorService mCompressionThreadPool;
    private Activity mHostingContext;
    private int mTextureId;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    private HandlerThread mRenderingThread;
    private Handler mRenderHandler, mForegroundHandler;
    private HandlerThread mFramegrabThread;
    private Handler mFramegrabHandler;
    private GoogleApiClient mGoogleApiClient;
    private Size mVideoSize;
    private EglCore mEglCore;
    private FullFrameRect mFullFrameBlit;
    private WindowSurface mRecorderSurface, mImageSurface;
    private SurfaceTexture mHostingSurfaceTexture;
    private Surface mHostingSurface;
    private boolean mIsRecording = false, mIsPrepared = false, mIsRecorderPrepared = false;
    private Location mLastLocation;
    private ImageReader mImageReader;
    /**
     * Screenshot requests not yet drawn; takeScreenShot increments it and drawFrame takes one per
     * frame, so three quick requests produce three successive frames.
     */
    private final AtomicInteger mPendingScreenshots = new AtomicInteger();
    /**
     * Display rotation read in init_internal; it decides whether the camera size is swapped to
     * portrait.
     */
    private int mConfiguredRotation = Surface.ROTATION_0;
    private String mTargetFilePath = "";
    private SnapshotListener mSnapshotListener;
    /**
     * Both stay zero here and are only passed through to ImageSaver.
     */
    private int mCropScreenshotRight = 0, mCropScreenshotBottom = 0;

    /**
     * The compression pool is created once per instance and is only shut down by finish, not by
     * onPause.
     */
    PresentationRecorder() {
        startCompressionThread();
    }

    /**
     * Returns true when already prepared; otherwise it starts the asynchronous setup and returns
     * false, so callers must poll isPrepared or retry to know when the virtual display exists.
     */
    public boolean onResume(Activity hostContext) {
        if (!mIsPrepared) {
            mHostingContext = hostContext;
            // Requests that no frame served before the pause give their buffers back.
            mImageReaderPermits.release(mPendingScreenshots.getAndSet(0));
            buildGoogleApiClient();
            mForegroundHandler = new Handler(mHostingContext.getMainLooper());
            startRenderingThread();
            //initialize egl core etc on this other thread
            mRenderHandler.post(new Runnable() {
                @Override
                public void run() {
                    init_internal();
                }
            });
        } else {
            return true;
        }
        return false;
    }

    public void onPause() {
        // Runs first so the recorder surface release it posts still reaches the render thread
        // before that thread is quit.
        stopRecording();
        if (mHostingSurfaceTexture != null) {
            // Removing the listener stops new drawFrame posts from reaching the render thread
            // while it is being shut down.
            mHostingSurfaceTexture.setOnFrameAvailableListener(null);
        }
        // quitSafely lets already queued messages run, and join waits for them, so no drawFrame is
        // still using the EGL objects released below.
        stopRenderingThread();
        stopFramegrabThread();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mImageSurface != null) {
            mImageSurface.release();
            mImageSurface = null;
        }
        if (mRecorderSurface != null) {
            mRecorderSurface.release();
            mRecorderSurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mHostingSurfaceTexture != null) {
            mHostingSurface.release();
            mHostingSurfaceTexture.release();
            mHostingSurface = null;
            mHostingSurfaceTexture = null;
        }
        mHostingContext = null;
        mIsPrepared = false;
        mIsRecorderPrepared = false;
    }

    /**
     * Separate from onPause: the ImageReader and thread pool survive a pause so init_internal can
     * reuse a reader of the same size.
     */
    public void finish() {
        stopCompressionThread();
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private boolean init_internal() {
        if (mIsPrepared) {
            return true;
        }
        startFramegrabThread();
        // Rotation 0 or 180 swaps the camera size into portrait, e.g. 1920x1080 becomes 1080x1920,
        // and the virtual display, recorder and ImageReader all use that swapped size.
        mConfiguredRotation = mHostingContext.getWindowManager().getDefaultDisplay().getRotation();
        Log.i(TAG, "configured rotation: " + mConfiguredRotation);
        try {
            mVideoSize = setupVideoSizeUsingCamera(0);
            if (mConfiguredRotation == Surface.ROTATION_0 || mConfiguredRotation == Surface.ROTATION_180) {
                mVideoSize = new Size(mVideoSize.getHeight(), mVideoSize.getWidth());
            }
        } catch (Exception e) {
            Log.e(TAG, "error setting up VideoSize...");
            e.printStackTrace();
            return false;
        }

        //screenshots
        if (mImageReader == null ||
                mImageReader.getWidth() != mVideoSize.getWidth() ||
                mImageReader.getHeight() != mVideoSize.getHeight()) {
            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = ImageReader.newInstance(
                    mVideoSize.getWidth(),
                    mVideoSize.getHeight(),
                    PixelFormat.RGBA_8888, IMAGE_READER_BUFFER_SIZE);
        }
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireNextImage();
                // compress and save on the thread pool, off the frame-grab thread
                Runnable saver = new ImageSaver(mHostingContext, image, getOrCreateTimestampedFile(".jpg"), mVideoSize.getWidth(), mVideoSize.getHeight(), mCropScreenshotRight, mCropScreenshotBottom, mSnapshotListener, mImageReaderPermits);
                mCompressionThreadPool.submit(saver);
                mSnapshotListener.snapshotBufferReady();
            }
        }, mFramegrabHandler);

        Log.d(TAG, "mImageReader surface.isValid: " + mImageReader.getSurface().isValid());

        //recording
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        // Making the ImageReader surface current gives the context a drawable, which
        // createTextureObject below needs.
        mImageSurface = new WindowSurface(mEglCore, mImageReader.getSurface(), false);
        mImageSurface.makeCurrent();

        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();
        mHostingSurfaceTexture = new SurfaceTexture(mTextureId);
        mHostingSurfaceTexture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        // Frame callbacks are delivered on the render handler, the same thread that owns the GL
        // context.
        mHostingSurfaceTexture.setOnFrameAvailableListener(this, mRenderHandler);
        mHostingSurface = new Surface(mHostingSurfaceTexture);
        //init recorder
        init_recorder();
        //add the only surface we need for display and recording
        DisplayManager displayManager = (DisplayManager) mHostingContext.getSystemService(Context.DISPLAY_SERVICE);
        // OWN_CONTENT_ONLY keeps the display from mirroring other screens, so only content shown
        // on it explicitly is recorded.
        mVirtualDisplay = displayManager.createVirtualDisplay(
                DISPLAY_NAME,
                mVideoSize.getWidth(),
                mVideoSize.getHeight(),
                //fixed 160dpi
                DisplayMetrics.DENSITY_MEDIUM,
                mHostingSurface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        mIsPrepared = true;

        return true;
    }

    /**
     * Also called after a recording stops, because stopRecording clears the recorder surface and
     * the prepared flag; without it drawFrame skips every frame. A failure is logged and reported
     * as false.
     */
    public boolean init_recorder() {
        if (!mIsRecorderPrepared) {
            // The larger side picks the bitrate, e.g. 1080x1920 gives 1920 and thus 10 Mbit/s.
            int largerScreenDimension = mVideoSize.getHeight() > mVideoSize.getWidth() ? mVideoSize.getHeight() : mVideoSize.getWidth();
            try {
                setUpMediaRecorder(chooseOptimalBitrate(largerScreenDimension));
                mRecorderSurface = new WindowSurface(mEglCore, mMediaRecorder.getSurface(), false);
            } catch (Exception e) {
                Log.e(TAG, "error setting up MediaRecorder...", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The handler is cleared when the render thread stops, so late callbacks after onPause are
        // dropped.
        if (mRenderHandler != null) {
            mRenderHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawFrame();
                }
            });
        }
    }

    public VirtualDisplay getVirtualDisplay() {
        return mVirtualDisplay;
    }

    public void startRecording() {
        // The flag is set even if start throws, so a later stopRecording still runs its cleanup
        // and deletes the scratch file when stop fails.
        mIsRecording = true;
        try {
            mMediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start() called before prepare?", e);
        }
    }

    public void stopRecording() {
        if (mIsRecording) {
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, "MediaRecorder never started?", e);
                getScratchFile().delete();
            }
            // The field is cleared at once so drawFrame skips the recorder from now on, while the
            // surface itself is released on the render thread that owns its EGL context.
            final WindowSurface recorderSurface = mRecorderSurface;
            mRecorderSurface = null;
            if (recorderSurface != null) {
                // released on the render thread, after any frame that it is drawing
                mRenderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recorderSurface.release();
                    }
                });
            }
            mIsRecording = false;
            mIsRecorderPrepared = false;
            File finalFile = getOrCreateTimestampedFile();
            // Moves the scratch file into the public timestamped file that the media scanner then
            // indexes. When there is nothing to move, no path is published or scanned.
            boolean moved = getScratchFile().renameTo(finalFile);
            mTargetFilePath = moved ? finalFile.getAbsolutePath() : "";
            if (moved) {
                MediaScannerConnection.scanFile(
                        mHostingContext,
                        new String[]{finalFile.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(TAG, "MediaScan complete of file: " + mTargetFilePath);
                            }
                        }
                );
            }
        }
    }

    public int getConfiguredRotation() {
        return mConfiguredRotation;
    }

    /**
     * Thresholds on the longer side: 1920 and up gives 10 Mbit/s, 720 to 1919 (e.g. 1280) gives 5
     * Mbit/s, and anything smaller gives 3 Mbit/s.
     */
    private int chooseOptimalBitrate(int largerScreenDimension) {
        if (largerScreenDimension >= 1920) {
            return 10000000;
        } else if (largerScreenDimension >= 720) {
            return 5000000;
        }
        return 3000000;
    }

    private void setUpMediaRecorder(int bitrateInBitsPerSecond) throws IOException {
        // Returns without preparing when there is no host or a recording is running; init_recorder
        // then fails when it asks for the recorder surface.
        if (mHostingContext == null || mIsRecording) {
            return;
        }
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        // MediaRecorder requires this order: sources before the output format, the format before
        // file, size and encoders, and prepare last.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(getScratchFile().getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(bitrateInBitsPerSecond);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        Log.i(TAG, "MediaRecorder setup WxH: " + mVideoSize.getWidth() + "x" + mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        if (mLastLocation != null) {
            // Coordinates come from the last fused location, which arrives asynchronously in
            // onConnected, so early recordings may have no location tag.
            mMediaRecorder.setLocation((float) mLastLocation.getLatitude(), (float) mLastLocation.getLongitude());
        }
        mMediaRecorder.prepare();
        mIsRecorderPrepared = true;
    }

    public void takeScreenShot(SnapshotListener snapshotListener) {
        if (snapshotListener == null) {
            return;
        }
        mSnapshotListener = snapshotListener;
        try {
            // Blocks the calling thread while all seven permits are held; if interrupted, no
            // request is counted and no frame is drawn for it.
            mImageReaderPermits.acquire();
            mSnapshotListener.snapshotRunning(mImageReaderPermits.availablePermits());
            mPendingScreenshots.incrementAndGet();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Size setupVideoSizeUsingCamera(int cameraPosition) throws CameraAccessException {
        CameraManager manager = (CameraManager) mHostingContext.getSystemService(Context.CAMERA_SERVICE);
        // Uses the first camera id the system reports; only its supported MediaRecorder sizes are
        // looked at.
        String cameraId = manager.getCameraIdList()[cameraPosition];
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
    }

    /**
     * Returns the first 16:9 size no wider than 1920, checked with integer math: 1080*16/9 is
     * 1920, so 1920x1080 matches. When none match, the last offered size is used.
     */
    private static Size chooseVideoSize(Size[] choices) {
        for (Size size : choices) {
            if (size.getWidth() == size.getHeight() * 16 / 9 && size.getWidth() <= 1920) {
                return size;
            }
        }
        Log.e(TAG, "Couldn't find any suitable video size");
        return choices[choices.length - 1];
    }

    public static File getOrCreateTimestampedFile() {
        return getOrCreateTimestampedFile(".mp4");
    }

    /**
     * Only builds a path in the public Pictures subfolder, creating the folder if missing; no file
     * is written here. Names use millisecond time, so two calls in the same millisecond give the
     * same name.
     */
    public static File getOrCreateTimestampedFile(String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + VIDEO_DIR);
        if (!dir.mkdirs()) {
            if (!dir.isDirectory()) {
                //TODO: better error handling
            }
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyMMddHHmmssSSS");
        return new File(dir, sdf.format(new Date()) + extension);
    }

    public String getFilePath() {
        return mTargetFilePath;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }


    /**
     * A fixed name, so each recording overwrites the scratch file of the previous one until it is
     * moved.
     */
    private File getScratchFile() {
        //scratch file in app-specific external storage; moved to the public directory when recording stops
        return new File(mHostingContext.getExternalFilesDir(null), "video.mp4");
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mHostingContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        //get the location in advance so it can be tagged on the recording
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Google Play Services suspended, cause: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "Google Play Services failed: " + connectionResult.toString());
    }

    private void startRenderingThread() {
        if (mRenderingThread == null) {
            mRenderingThread = new HandlerThread("RenderBackgroundThread");
            mRenderingThread.start();
            mRenderHandler = new Handler(mRenderingThread.getLooper());
        }
    }

    private void stopRenderingThread() {
        if (mRenderingThread != null) {
            mRenderingThread.quitSafely();
            try {
                mRenderingThread.join();
                mRenderingThread = null;
                mRenderHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "error stopping render thread", e);
            }
        }
    }

    private void startFramegrabThread() {
        if (mFramegrabThread == null) {
            mFramegrabThread = new HandlerThread("FramegrabBackgroundThread");
            mFramegrabThread.start();
            mFramegrabHandler = new Handler(mFramegrabThread.getLooper());
        }
    }

    private void stopFramegrabThread() {
        if (mFramegrabThread != null) {
            mFramegrabThread.quitSafely();
            try {
                mFramegrabThread.join();
                mFramegrabThread = null;
                mFramegrabHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "error stopping framegrab thread", e);
            }
        }
    }

    private void startCompressionThread() {
        mCompressionThreadPool = Executors.newFixedThreadPool(4);
    }

    private void stopCompressionThread() {
        mCompressionThreadPool.shutdown();
    }

    /**
     * Runs only on the render thread; it skips frames once the recorder surface or EGL state is
     * gone, including while no recorder surface is prepared.
     */
    private void drawFrame() {
        if (
                mEglCore != null &&
                        mRecorderSurface != null &&
                        mHostingSurfaceTexture != null
                ) {
            //ensure all pending GL commands are submitted
            GLES20.glFlush();
            // update recording buffer: always on
            mRecorderSurface.makeCurrent();
            // latch the latest frame from the virtual display
            mHostingSurfaceTexture.updateTexImage();
            // get transforms the texture tied to the HostingSurfaceTexture
            mHostingSurfaceTexture.getTransformMatrix(mTmpMatrix);
            // feed frame to MediaRecorder
            GLES20.glViewport(0, 0, mVideoSize.getWidth(), mVideoSize.getHeight());
            // The same latched texture and transform are drawn to both surfaces, so a screenshot
            // matches the recorded frame.
            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
            //flip the frame
            mRecorderSurface.swapBuffers();
            // render to the screenshot surface when requested
            if (mPendingScreenshots.get() > 0) {
                // One pending request is taken before drawing, so each request yields exactly one
                // frame; requests made between two frames are served by the frames that follow.
                // That frame is the texture and matrix already latched for the recording.
                mPendingScreenshots.decrementAndGet();
                mImageSurface.makeCurrent();
                GLES20.glViewport(0, 0, mVideoSize.getWidth(), mVideoSize.getHeight());
                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                mImageSurface.swapBuffers();
            }
        } else {
            Log.d(TAG, "Skipping drawFrame after shutdown");
        }
    }

    /**
     * Callbacks reach the listener from several threads: snapshotRunning from the caller of
     * takeScreenShot with the permits left, snapshotBufferReady from the frame-grab thread, and
     * snapshotFinished from ImageSaver.
     */
    public interface SnapshotListener {
        void snapshotRunning(int permitsAvailable);

        void snapshotBufferReady();

        void snapshotFinished();
    }


}
