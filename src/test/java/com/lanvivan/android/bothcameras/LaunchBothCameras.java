/*
 * Launches CameraActivity as on a phone whose user grants the permission request, then supplies
 * the compositor's surfaces until both previews and the recorded presentation are ready. It prints
 * the visible view tree, each camera's device and preview size, and the recorder's state, then
 * draws the window into a PNG. Apart from the helpers' timeouts and exceptions it checks nothing,
 * so it is read by its output rather than by assertions.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraDevice;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app under Robolectric, playing the phone's part: two cameras, a user who allows the
 * permissions, and the compositor's surfaces. Prints the screen and the cameras' state and writes
 * target/both-cameras.png. Run it with: mvn -q test -Dtest=LaunchBothCameras
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchBothCameras {

    @Test
    public void launch() throws Exception {
        addBackAndFrontCameras();
        // The activity is built before permissions are granted, so it has to ask for them.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Null if the activity asked for nothing, in which case the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permission request: " + Arrays.toString(request.requestedPermissions));
        grantAllPermissions();
        // One PERMISSION_GRANTED per requested permission, so the results match the request in
        // length and order.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivers the answer directly, as the system would after the user accepts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                granted);
        waitFor(() -> cameraFragment(activity) != null);
        showPreviews(activity);

        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        Camera2VideoFragmentDouble fragment = cameraFragment(activity);
        // Index 0 holds the back camera and index 1 the front one, as the printed labels below
        // read them.
        CameraDevice[] devices = field(fragment, "mCameraDevices");
        Size[] sizes = field(fragment, "mPreviewSizes");
        System.out.println("Back camera:  " + (devices[0] != null ? "open " + devices[0].getId()
                : "closed") + ", preview " + sizes[0] + ", full frame");
        System.out.println("Front camera: " + (devices[1] != null ? "open " + devices[1].getId()
                : "closed") + ", preview " + sizes[1] + ", picture-in-picture");
        PresentationRecorder recorder = field(fragment, "mRecorder");
        System.out.println("Recorder prepared: " + recorder.isPrepared() + ", display "
                + recorder.getVirtualDisplay().getDisplay());

        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must exist
        // or FileOutputStream throws.
        File png = new File("target/both-cameras.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Only views with an id get a resource entry name.
        if (view.getId() != View.NO_ID) {
            line += " @" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof SeekBar) {
            // Progress is printed with a percent sign whatever the SeekBar's maximum is.
            line += " " + ((SeekBar) view).getProgress() + "%";
        }
        // Position is left or top plus the translation truncated to int: left 100 with
        // translationX 12.7 prints 112.
        System.out.println(line + " " + view.getWidth() + "x" + view.getHeight() + " at "
                + (view.getLeft() + (int) view.getTranslationX()) + ","
                + (view.getTop() + (int) view.getTranslationY()));
        // Children are printed depth first, each level two spaces further in.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
