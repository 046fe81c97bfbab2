/*
 * Turns the first plane of a camera Image into a cropped ARGB bitmap at construction, then, when
 * run, writes it as a JPEG at quality 90, asks the media scanner to index the file, closes the
 * image, returns one semaphore permit and notifies the listener. The bitmap is built in the
 * constructor, so the image buffer is read on the constructing thread, while compression and file
 * output happen on whichever thread runs this. If extraction fails the bitmap is null, and run
 * skips the save but still does the cleanup.
 */
package com.lanvivan.android.bothcameras.external;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Trace;
import android.util.Log;

import com.lanvivan.android.bothcameras.PresentationRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class ImageSaver implements Runnable {
    public static final String TAG = "ImageSaver";
    /**
     * The JPEG screenshot
     */
    private final File mFile;
    private final Context mHostingContext;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mCropRight;
    private int mCropBottom;
    private PresentationRecorder.SnapshotListener mListener;
    private Image mImage;
    private Semaphore mImagePermitSemaphore;

    public ImageSaver(Context hostingContext, Image image, File file, int presentationWidth, int presentationHeight, int cropRight, int cropBottom, PresentationRecorder.SnapshotListener listener, Semaphore imagePermitSemaphore) {
        mFile = file;
        mHostingContext = hostingContext;
        mWidth = presentationWidth;
        mHeight = presentationHeight;
        mCropRight = cropRight;
        mCropBottom = cropBottom;
        mListener = listener;
        // extractBitmap reads the width, height and crop fields, so they must be assigned before
        // this call.
        extractBitmap(image);
        mImage = image;
        mImagePermitSemaphore = imagePermitSemaphore;
    }

    private void extractBitmap(Image image) {
        Image.Plane planes[] = image.getPlanes();
        Image.Plane plane = planes[0];
        ByteBuffer buffer = plane.getBuffer();

        // this all exists to account for unpredictable padding in the row stride
        int pixelStride = plane.getPixelStride();
        // A non-positive pixel stride falls back to 1 so the later division by the stride cannot
        // divide by zero.
        if (pixelStride <= 0) {
            pixelStride = 1;
        }
        int rowStride = plane.getRowStride();
        if (rowStride <= 0) {
            rowStride = mWidth;
        }
        // Worked example: width 1080, pixel stride 4, row stride 4352 gives 4352 - 4320 = 32 bytes
        // of padding, which is 8 extra pixels.
        int rowPadding = rowStride - mWidth * pixelStride;

        // copy bitmap and crop out the overflow of bytes off of the edges but keep the original padding
        try {
            // The first bitmap is as wide as a padded row (1088 in the example), so
            // copyPixelsFromBuffer lines each buffer row up with a bitmap row.
            mBitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
            mBitmap.setHasAlpha(false);
            mBitmap.copyPixelsFromBuffer(buffer);
            // The padding columns are then dropped, along with cropRight columns and cropBottom
            // rows.
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth - mCropRight, mHeight - mCropBottom);
            mBitmap.setHasAlpha(false);
            Log.v(TAG, "bitmap extracted for image saver");
        } catch (Exception e) {
            Log.w(TAG, "error creating screenshot bitmap: ", e);
            mBitmap = null;
        }
    }

    @Override
    public void run() {
        if (mBitmap != null) {
            try {
                FileOutputStream output = new FileOutputStream(mFile);
                Trace.beginSection("section_compress");
                boolean success = mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                Trace.endSection();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (success) {
                    Log.d(TAG, "Screenshot save success!");

                    // make available to the media
                    MediaScannerConnection.scanFile(mHostingContext, new String[]{mFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "MediaScan complete of file: " + mFile.getAbsolutePath());
                        }
                    });
                } else {
                    Log.e(TAG, "Screenshot save failed!");
                }
            } catch (Exception e) {
                Log.e(TAG, "error saving snapshot: ", e);
            }
        }

        // dispose of the image after the save operation is complete
        mImage.close();

        // release one resource only
        if (mImagePermitSemaphore != null) {
            // Exactly one permit is returned per saver, even on failure.
            mImagePermitSemaphore.release();
        }

        // The listener is told last, after the image is closed and the permit is back.
        if (mListener != null) {
            mListener.snapshotFinished();
        }
    }
}
