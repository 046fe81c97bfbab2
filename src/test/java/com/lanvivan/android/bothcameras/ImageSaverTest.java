/*
 * Runs ImageSaver directly on frames drawn solid blue into a 64x32 RGBA ImageReader. The first run
 * must write a 64x32 JPEG that decodes as blue; the second, whose crop is as wide as the image,
 * must write no file. Both runs must release one permit and report one finished still. Native
 * graphics mode makes the drawing, JPEG encoding and decoding real.
 */
package com.lanvivan.android.bothcameras;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;

import com.lanvivan.android.bothcameras.external.ImageSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSaverTest {

    @Test
    public void writesTheImageAsJpegAndAlwaysGivesBackItsPermit() throws Exception {
        ImageReader reader = ImageReader.newInstance(64, 32, PixelFormat.RGBA_8888, 2);
        final AtomicInteger finished = new AtomicInteger();
        PresentationRecorder.SnapshotListener listener =
                CameraTestSupport.countingFinished(finished);
        // Starting at zero, the available count equals the number of permits the savers released.
        Semaphore permits = new Semaphore(0);
        File dir = CameraTestSupport.app().getCacheDir();

        File still = new File(dir, "still.jpg");
        // run() is called on the test thread, so the file and counters can be checked as soon as
        // it returns.
        new ImageSaver(CameraTestSupport.app(), nextImage(reader), still, 64, 32, 0, 0, listener,
                permits).run();
        byte[] jpeg = Files.readAllBytes(still.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, saved.getWidth());
        assertEquals(32, saved.getHeight());
        int pixel = saved.getPixel(10, 10);
        // JPEG is lossy, so the pixel is checked against thresholds rather than exact blue; the
        // hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        // A successful save gives back its permit too.
        assertEquals(1, permits.availablePermits());

        // A crop as wide as the image leaves no bitmap: nothing is written, the permit comes back.
        File cropped = new File(dir, "cropped.jpg");
        new ImageSaver(CameraTestSupport.app(), nextImage(reader), cropped, 64, 32, 64, 0,
                listener, permits).run();
        assertFalse(cropped.exists());
        assertEquals(2, permits.availablePermits());
        // Both savers reported finished, the one that wrote nothing included.
        assertEquals(2, finished.get());
    }

    private static android.media.Image nextImage(ImageReader reader) {
        // Each call draws and posts a new blue frame into the reader's surface and takes it, so
        // each saver gets its own image.
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.BLUE);
        reader.getSurface().unlockCanvasAndPost(canvas);
        return reader.acquireNextImage();
    }
}
