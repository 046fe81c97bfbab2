package com.lanvivan.android.bothcameras;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvivan.android.Utilities;

/**
 * A Display that presents its contents based on a primary Camera image being imposed
 * with a modified and secondary camera image (a picture-in-picture, or PIP mode) on top.
 */
public class LandscapePipPresentation extends Presentation {
    public static final String TAG = "LandscapePipPres";

    /**
     * All of the UI elements
     */
    private TextureView mRearTextureView;
    private TextureView mPipTextureView;
    private Surface mRearTextureViewSurface;
    private Surface mPipTextureViewSurface;
    private View mRootPresentationView;

    /**
     * The surface rotation is used to transform the previews of the various cameras.
     */
    private int mSurfaceRotation = Surface.ROTATION_0;

    /**
     * An indication that the surfaces for both cameras are available to start
     */
    private boolean mRearSurfaceAvailable = false;
    /**
     * Both flags must be true before isSurfaceReady reports the surfaces usable.
     */
    private boolean mPipSurfaceAvailable = false;

    // Display that is used for presentation
    private Display mPresentationDisplay;

    // Context that is hosting this presentation.
    private Context mHostingContext;

    /**
     * Preview sizes used for optimal scaling in portrait mode
     */
    private Size mRearCameraPreviewSize;
    private Size mPipCameraPreviewSize;

    /**
     * This keeps track of the PIP location within the Presentation view
     */
    // Holds a % left and top [0,100] positions of PIP w.r.t. rear camera view
    private Size mPipOffsetFromTopLeftAsPercent = new Size(10, 10);
    // Holds a % dimension of the PIP w.r.t. the rear camera view
    private int mPipSizeInPct = 25;  // Default size of "fill" for PIP

    private Handler mHandler;

    /**
     * Allowed range of the PIP size in percent
     */
    private int mPipSizePctMin = 1;
    /**
     * Both limits are replaced in onCreate with resource values. For example, a minimum of 10 and
     * a span of 40 give [10,50].
     */
    private int mPipSizePctMax = 99;

    public LandscapePipPresentation(Context hostingContext, Display display) {
        super(hostingContext, display);
        mHostingContext = hostingContext;
        mPresentationDisplay = display;
        mHandler = new Handler(mHostingContext.getMainLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPipSizePctMin = mHostingContext.getResources().getInteger(R.integer.pipSmallDimMinInPct);
        // The maximum is derived as minimum plus span, so it can never fall below the minimum.
        mPipSizePctMax = mPipSizePctMin + mHostingContext.getResources().getInteger(
                R.integer.pipSmallDimSpanInPct);
        mPipSizeInPct = mHostingContext.getResources().getInteger(R.integer.pipDefaultSizePct);
        // Get references to TextureViews, which are in the presentation layout
        setContentView(R.layout.presentation_basic_pip);
        mRearTextureView = findViewById(R.id.fullFrameCamera);
        mPipTextureView = findViewById(R.id.pipCamera);
        // No layout has run yet, so getLeft and getBottom are both 0 and this starts at (0, 0).
        mPipOffsetFromTopLeftAsPercent =
                new Size(mPipTextureView.getLeft(), mPipTextureView.getBottom());

        mRearTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // The Surface wraps the texture and is released in onSurfaceTextureDestroyed.
                mRearTextureViewSurface = new Surface(surfaceTexture);
                mRearSurfaceAvailable = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // The hosting context must be an Activity, or this cast throws.
                Utilities.configureTransformSixteenBy9(mRearTextureView, mRearCameraPreviewSize,
                        ((Activity) mHostingContext).getWindowManager().getDefaultDisplay()
                                .getRotation());
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (null != mRearTextureViewSurface) {
                    mRearTextureViewSurface.release();
                    mRearTextureViewSurface = null;
                }
                mRearSurfaceAvailable = false;
                // The Surface is released first. Returning true then lets the TextureView release
                // the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });

        mPipTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                mPipTextureViewSurface = new Surface(surfaceTexture);
                mPipSurfaceAvailable = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                Utilities.configureTransformSixteenBy9(mPipTextureView, mPipCameraPreviewSize,
                        ((Activity) mHostingContext).getWindowManager().getDefaultDisplay()
                                .getRotation());
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (null != mPipTextureViewSurface) {
                    mPipTextureViewSurface.release();
                    mPipTextureViewSurface = null;
                }
                mPipSurfaceAvailable = false;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        mRootPresentationView = findViewById(R.id.presentation_root);
    }

    public boolean isSurfaceReady() {
        return mRearSurfaceAvailable && mPipSurfaceAvailable;
    }

    /**
     * Null until onCreate has run.
     */
    public TextureView getRearCameraTextureView() {
        return mRearTextureView;
    }

    /**
     * Null until the texture is available and again after it is destroyed. Check isSurfaceReady
     * before use.
     */
    public Surface getRearCameraTextureViewSurface() {
        return mRearTextureViewSurface;
    }

    public TextureView getPipCameraTextureView() {
        return mPipTextureView;
    }

    public Surface getPipCameraTextureViewSurface() {
        return mPipTextureViewSurface;
    }

    public View getRootPresentationView() {
        return mRootPresentationView;
    }


    /**
     * A rotation helper, not affecting buffer rotation.
     *
     * @param rotation The surface rotation, ignored unless within [0,3]
     */
    public void setSurfaceRotation(int rotation) {
        // Values outside Surface.ROTATION_0..ROTATION_270 are dropped silently, and the previous
        // rotation stays.
        if (rotation >= Surface.ROTATION_0 && rotation <= Surface.ROTATION_270) {
            mSurfaceRotation = rotation;
        }
    }

    public void setRearCameraPreviewSize(Size cameraPreviewSize) {
        mRearCameraPreviewSize = cameraPreviewSize;
        // getSurfaceTexture is null until the texture is available, so call this only once
        // isSurfaceReady is true. The buffer size makes the camera output match the preview size.
        mRearTextureView.getSurfaceTexture().setDefaultBufferSize(
                mRearCameraPreviewSize.getWidth(), mRearCameraPreviewSize.getHeight());
        // Adjust the scaling of the preview, per aspect ratio of the incoming camera stream.
        Utilities.configureTransformSixteenBy9(mRearTextureView, mRearCameraPreviewSize,
                mSurfaceRotation);
    }

    public void setPipCameraPreviewSize(Size cameraPreviewSize) {
        mPipCameraPreviewSize = cameraPreviewSize;
        mPipTextureView.getSurfaceTexture().setDefaultBufferSize(
                mPipCameraPreviewSize.getWidth(), mPipCameraPreviewSize.getHeight());
        // Adjust the scaling of the preview, per aspect ratio of the incoming camera stream.
        Utilities.configureTransformSixteenBy9(mPipTextureView, mPipCameraPreviewSize,
                mSurfaceRotation);
    }

    /**
     * Places and sizes the PIP relative to the rear camera view.
     *
     * @param newOffset  "top left" position given as %left and %top of the rear camera view.
     * @param pipSizePct Desired PIP size as % of the rear camera view, clamped to legal values.
     * @return Success indicator. False if the offset is out of range.
     */
    public boolean setPipOffsetFromTopLeft(Size newOffset, int pipSizePct) {
        // Rationality sanity checks
        if (newOffset.getWidth() >= 100 || newOffset.getHeight() >= 100) {
            return false;
        }
        mPipOffsetFromTopLeftAsPercent = newOffset;
        // Constrain desired to legal values
        int newSizeInPct = Math.max(Math.min(pipSizePct, mPipSizePctMax), mPipSizePctMin);
        mPipSizeInPct = newSizeInPct;
        // The rear view must already be laid out. Before that its size is 0 and the PIP gets 0x0.
        int rearCameraSizeHeightInPixels = mRearTextureView.getHeight();
        int rearCameraSizeWidthInPixels = mRearTextureView.getWidth();
        // Integer math truncates. A 1920x1080 rear view at 25% gives a 480x270 PIP, and a (10, 10)
        // offset moves it by 192x108.
        int pipCameraSizeHeightInPixels = mPipSizeInPct * rearCameraSizeHeightInPixels / 100;
        int pipCameraSizeWidthInPixels = mPipSizeInPct * rearCameraSizeWidthInPixels / 100;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                pipCameraSizeWidthInPixels,
                pipCameraSizeHeightInPixels);
        int pipOffsetFromLeftInPixels = mPipOffsetFromTopLeftAsPercent.getWidth()
                * rearCameraSizeWidthInPixels / 100;
        int pipOffsetFromTopInPixels = mPipOffsetFromTopLeftAsPercent.getHeight()
                * rearCameraSizeHeightInPixels / 100;
        // The PIP's parent must be a RelativeLayout for these params to apply. Translation shifts
        // it from its laid-out position.
        mPipTextureView.setLayoutParams(layoutParams);
        mPipTextureView.setTranslationX(pipOffsetFromLeftInPixels);
        mPipTextureView.setTranslationY(pipOffsetFromTopInPixels);
        return true;
    }
}
