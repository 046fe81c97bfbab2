package com.lanvivan.android.bothcameras;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio, and correctly adjusts
 * itself when nestd in other layouts.
 */
public class AutoFitTextureView extends TextureView {
    public static final String TAG = "AutoFitTextureView";

    /**
     * A zero in either ratio field means no ratio is set, and onMeasure then takes the parent's
     * size unchanged.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private float mRatioWidthHeight;

    private final int RETRY_LAYOUT_DELAY_MS = 16;  // One frame interval
    private Handler mForegroundHandler;

    /**
     * See superclass documentation.
     */
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    /**
     * See superclass documentation.
     */
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * See superclass documentation.
     */
    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Retries are posted to the main looper, so setAspectRatio always re-runs on the UI
        // thread.
        mForegroundHandler = new Handler(getContext().getMainLooper());
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the
     * ratio calculated from the parameters. Note that the actual sizes of parameters don't matter,
     * that is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is allowed and clears the ratio.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // An identical ratio skips requestLayout. Note that 2:3 and 4:6 are different pairs here,
        // so switching between them still lays out again.
        if (width == mRatioWidth && height == mRatioHeight) {
            return;
        }

        // Implement a delay if the ratio is set while in a layout and retry this method.
        // A layout requested during a layout pass would be lost. The call is retried one frame
        // later, and again each frame until the view is out of layout.
        if (isInLayout()) {
            mForegroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAspectRatio(width, height);
                }
            }, RETRY_LAYOUT_DELAY_MS);
            Log.d(TAG, "AutoFitTexture isInLayout, retrying in " + RETRY_LAYOUT_DELAY_MS);
            return;
        }

        mRatioWidth = width;
        mRatioHeight = height;
        mRatioWidthHeight = (float) mRatioWidth / mRatioHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthNow = getMeasuredWidth();
        int heightNow = getMeasuredHeight();
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // These mix the proposed size with the current measured size. On an exact float match
            // with the ratio, the current side is kept and no rounding drift builds up.
            float heightRatioNow = (float) width / heightNow;
            float widthRatioNow = (float) widthNow / height;
            if (heightRatioNow == mRatioWidthHeight) {
                // Use the current dimensions
                setMeasuredDimension(width, heightNow);
            } else if (widthRatioNow == mRatioWidthHeight) {
                // Use the current dimensions
                setMeasuredDimension(widthNow, height);
            } else {
                // Width that fits the ratio at the full height
                int ratioWidthAtFullHeight =
                        Math.round((float) (mRatioWidth * height) / mRatioHeight);
                // For 16:9 with a 1080x1920 spec, the fitting width is round(16*1920/9) = 3413.
                // Since 1080 <= 3413, the height becomes round(9*1080/16) = 608.
                if (width <= ratioWidthAtFullHeight) {
                    // Make shorter based on width
                    int ratioHeightAtFullWidth =
                            Math.round((float) (mRatioHeight * width) / mRatioWidth);
                    setMeasuredDimension(width, ratioHeightAtFullWidth);
                } else {
                    // Make narrower based on height
                    setMeasuredDimension(ratioWidthAtFullHeight, height);
                }
            }
        }
    }
}
