/*
 * Tests PresentationRecorder hosted by a plain Activity, with one fake back camera whose single
 * size decides the video. A prepared recorder must expose a virtual display, size its
 * MediaRecorder from the camera, move a finished recording to a timestamped mp4, and pick the
 * bitrate from the video size. A shadow of EGL14 counts buffer swaps to check that each photo gets
 * a frame and that a pause gives back the permit of a photo not yet served. Each recorder is
 * closed with close, which pauses, finishes and unregisters camera "0" so the next
 * preparedWithCamera can register it again.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PresentationRecorderTest {

    /**
     * Counts the frames swapped to any EGL surface: the recorder's or the ImageReader's.
     */
    @Implements(EGL14.class)
    public static class SwapCountingEgl extends ShadowEGL14 {
        /**
         * Static, so it counts across the whole run; tests reset it before counting.
         */
        static final AtomicInteger sSwaps = new AtomicInteger();

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Every swap is counted and reported as successful, so no real EGL surface is needed.
            sSwaps.incrementAndGet();
            return true;
        }
    }

    private static PresentationRecorder preparedWithCamera(Size size) throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, size);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PresentationRecorder recorder = new PresentationRecorder();
        // onResume returns false here and preparation goes on in the background, so isPrepared is
        // polled until it holds.
        assertFalse(recorder.onResume(activity));
        waitFor(recorder::isPrepared);
        return recorder;
    }

    private static void close(PresentationRecorder recorder) {
        // The recorder is paused before it is finished.
        recorder.onPause();
        recorder.finish();
        // Removing the camera lets the same id be registered again, as each round of the bitrate
        // loop does.
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
    }

    @Test
    public void recordsTheVirtualDisplayIntoATimestampedFile() throws Exception {
        PresentationRecorder recorder = preparedWithCamera(new Size(1920, 1080));
        assertNotNull(recorder.getVirtualDisplay().getDisplay());
        // Without Google Play services the location client's connection fails and is logged.
        waitFor(() -> ShadowLog.getLogsForTag(PresentationRecorder.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Google Play Services failed")));
        ShadowMediaRecorder mediaRecorder = shadowOf(
                (MediaRecorder) CameraTestSupport.field(recorder, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, mediaRecorder.getState());
        // Upright (rotation 0) the landscape camera size is recorded standing.
        assertEquals(1080, mediaRecorder.getVideoWidth());
        assertEquals(1920, mediaRecorder.getVideoHeight());

        recorder.startRecording();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder.getState());
        // The scratch file must exist before stopRecording, which the check below expects to leave
        // the recording at a path of 17 digits plus .mp4 under Pictures/BothCameras.
        writeRecording();
        recorder.stopRecording();
        assertTrue(recorder.getFilePath().matches(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/BothCameras/\\d{17}\\.mp4"));
        close(recorder);
    }

    @Test
    public void bitrateFollowsTheLargerSideOfTheVideo() throws Exception {
        // Each row is width, height and expected bitrate: 1920x1080 gives 10000000, 1280x720 gives
        // 5000000 and 640x480 gives 3000000.
        int[][] sizesAndRates = {{1920, 1080, 10000000}, {1280, 720, 5000000}, {640, 480, 3000000}};
        for (int[] sizeAndRate : sizesAndRates) {
            PresentationRecorder recorder =
                    preparedWithCamera(new Size(sizeAndRate[0], sizeAndRate[1]));
            MediaRecorder mediaRecorder = CameraTestSupport.field(recorder, "mMediaRecorder");
            assertEquals(sizeAndRate[0] + "x" + sizeAndRate[1], sizeAndRate[2],
                    shadowOf(mediaRecorder).getVideoEncodingBitRate());
            close(recorder);
        }
    }

    @Test
    @Config(shadows = SwapCountingEgl.class)
    public void eachPhotoGetsAFrameAndAPauseGivesBackTheBuffersOfUnservedOnes() throws Exception {
        PresentationRecorder recorder = preparedWithCamera(new Size(1920, 1080));
        PresentationRecorder.SnapshotListener listener = countingFinished(new AtomicInteger());
        // Reset after preparation so only the swaps of the frames below are counted.
        SwapCountingEgl.sSwaps.set(0);
        // Two photos asked for before the next frame: each of the next two frames is swapped to
        // the recorder and to the ImageReader.
        recorder.takeScreenShot(listener);
        recorder.takeScreenShot(listener);
        // The frame callback is called by hand with a null texture; two frames, each swapped
        // twice, make the expected 4.
        recorder.onFrameAvailable(null);
        recorder.onFrameAvailable(null);
        waitFor(() -> SwapCountingEgl.sSwaps.get() == 4);

        // A third, still unserved when the screen pauses, gives its buffer back on resume.
        Semaphore permits = field(recorder, "mImageReaderPermits");
        recorder.takeScreenShot(listener);
        // Four permits are free while the third photo waits for a frame.
        assertEquals(4, permits.availablePermits());
        // The recorder is resumed with the same activity it was prepared with.
        Activity activity = field(recorder, "mHostingContext");
        recorder.onPause();
        recorder.onResume(activity);
        // One more permit after the pause and resume: the unserved photo's buffer has been given
        // back.
        assertEquals(5, permits.availablePermits());
        // Resuming starts preparation again, which must end before the recorder is closed.
        waitFor(recorder::isPrepared);
        close(recorder);
    }
}
