/*
 * Tests CameraActivity's start-up permission step. The activity requests camera, audio and storage
 * access at setup and shows the camera fragment only after the answers arrive. A refusal instead
 * shows an explanation whose button closes the activity.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Checks the request made during setup and that no fragment exists yet, then answers in the
     * requested order and idles the main looper so posted work runs.
     */
    private CameraActivity startAndAnswer(int... results) {
        addBackAndFrontCameras();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        assertNull(cameraFragment(activity));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsWithDefaultsAndShowsTheCameraScreenOncePermitted() {
        // After granting, it also checks the hidden action bar, the analytics tracker and the
        // default save path under Pictures/BothCameras.
        int granted = PackageManager.PERMISSION_GRANTED;
        CameraActivity activity = startAndAnswer(granted, granted, granted);
        assertNotNull(cameraFragment(activity));
        assertFalse(activity.getActionBar().isShowing());
        assertNotNull(activity.mAnalyticsTracker);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BothCameras").getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString(CameraActivity.PREF_KEY_BASE_SAVE_PATH, ""));
    }

    @Test
    public void aRefusedPermissionShowsWhyAndOkClosesTheApp() {
        // Refusing only the second permission, audio, is enough to keep the camera fragment out.
        CameraActivity activity = startAndAnswer(PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertNull(cameraFragment(activity));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permissions_must_accept),
                shadowOf(dialog).getMessage().toString());
        // The dialog's negative button is its OK; after the looper idles, the activity is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
