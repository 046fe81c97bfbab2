/*
 * Sets up the app's single camera screen and guards it with runtime permissions. onCreate prepares
 * the analytics tracker from the stored preference, fills in default preferences and loads the
 * layout. onStart installs the camera fragment at once if camera, microphone and storage access
 * are already granted; otherwise it waits for onRequestPermissionsResult, which either installs
 * the fragment or shows a dialog that closes the activity. Once installed, the fragment receives
 * key presses through onKeyDown and can pin or release screen orientation through setRotationLock.
 */
package com.lanvivan.android.bothcameras;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

/**
 * The main activity for the program.
 *
 * Permissions are required for camera, mic, and storage.
 */
public class CameraActivity extends Activity
        implements Camera2VideoFragmentDouble.SetRotationLockListener {
    private static final String TAG = "CameraActivity";

    // Permission request codes. Coarse location is not required.
    private static final int REQUEST_PERMISSIONS = 0;
    /**
     * Each per-permission code is added to resultCodes in requestPermissions next to the
     * permission it stands for.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_MICROPHONE = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    private static final int REQUEST_LOCATION = 4;

    /**
     * The primary camera fragment that does all the work.
     */
    private Camera2VideoFragmentDouble mCameraFragment;

    /**
     * Preference keys.
     */
    public static final String PREF_KEY_COLLECT_STATS = "pref_collect_stats";
    public static final String PREF_KEY_VERSION = "pref_version";
    public static final String PREF_KEY_AUTHOR = "pref_author";
    /**
     * When this is empty, ensureDefaultPreferences fills it with a BothCameras folder under the
     * public Pictures directory.
     */
    public static final String PREF_KEY_BASE_SAVE_PATH = "pref_baseSavePath";
    public static final String PREF_MOVE_PIP_WHILE_SHOOTING = "pref_move_pip_while_shooting";
    public static final String PREF_KEY_PIP_SIZE = "pref_pip_size_pct";
    public static final String PREF_KEY_PIP_LEFT_PCT = "pref_pip_left_pct";
    public static final String PREF_KEY_PIP_TOP_PCT = "pref_pip_top_pct";
    public static final String PREF_KEY_USE_VOLUME_UP = "pref_volume_up_is_shutter";
    public static final String PREF_KEY_USE_VOLUME_DOWN = "pref_volume_down_is_shutter";
    public static final String PREF_KEY_USE_CAMERA_KEY = "pref_camera_is_shutter";
    public static final String PREF_KEY_USE_ENTER_KEY = "pref_enter_is_shutter";

    /**
     * The single analytics tracker for this app.
     */
    public Tracker mAnalyticsTracker;

    /**
     * The app's activities use the singleton of GoogleAnalytics.
     */
    public static GoogleAnalytics mGoogleAnalytics;

    /**
     * A flag indicating whether analytics tracking is enabled
     */
    private boolean mAllowTracking = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        mGoogleAnalytics = GoogleAnalytics.getInstance(this);
        // This runs before ensureDefaultPreferences, so on first launch the stats key may still be
        // absent and the in-code default of true applies.
        updateGoogleAnalyticsTrackers();
        ensureDefaultPreferences();
        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.hide();
        // The layout supplies R.id.container, which setupFirstFragment fills with the camera
        // fragment.
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ensure required permissions are granted prior to use.
        if (requestPermissions()) {
            setupFirstFragment();
        }
    }

    @Override
    public boolean onNavigateUp() {
        Log.d(TAG, "Navigate up!");
        getFragmentManager().popBackStack();
        // Returning false follows the back stack pop with no further handling.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated events from a held key take the default path, so the fragment sees only the
        // first press.
        if (event.getRepeatCount() > 0) {
            return super.onKeyDown(keyCode, event);
        }
        // Uses the tag that setupFirstFragment sets. It is null until permissions have been
        // granted and the fragment is installed.
        Camera2VideoFragmentDouble fragment =
                (Camera2VideoFragmentDouble) getFragmentManager().findFragmentByTag(
                        "Camera2VideoFragDouble");
        if (null != fragment) {
            // The fragment is passed a null view. When it does not consume the key, default
            // handling runs, such as changing the volume.
            return fragment.onKey(null, keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Results for other codes go to super and then still fall through to setupFirstFragment
        // below.
        if (requestCode != REQUEST_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Starts false when grantResults is empty, so a cancelled request counts as a refusal.
            // For example, CAMERA granted but RECORD_AUDIO denied leaves allAccepted false and
            // shows the dialog.
            boolean allAccepted = grantResults.length > 0;
            for (int k = 0; k < grantResults.length; k++) {
                // A coarse location result never affects the outcome, so refusing it alone does
                // not block the camera.
                if (permissions[k].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                }
                allAccepted &= grantResults[k] == PackageManager.PERMISSION_GRANTED;
            }
            if (!allAccepted) {
                // The dialog's only button finishes the activity, and the return skips fragment
                // setup.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permissions_must_accept)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
                return;
            }
        }
        setupFirstFragment();
    }

    /**
     * Ask for the permissions that are not granted yet.
     *
     * @return true if permissions are available now, else false if user must decide.
     */
    private boolean requestPermissions() {
        // Stays true only if every one of the three checks below finds its permission already
        // granted.
        boolean permissionsAlreadyGranted = true;
        ArrayList<String> permissionsStillNeeded = new ArrayList<>();
        ArrayList<Integer> resultCodes = new ArrayList<>();
        Context appContext = getApplicationContext();
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsAlreadyGranted = false;
            permissionsStillNeeded.add(Manifest.permission.CAMERA);
            resultCodes.add(REQUEST_CAMERA);
        }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsAlreadyGranted = false;
            permissionsStillNeeded.add(Manifest.permission.RECORD_AUDIO);
            resultCodes.add(REQUEST_MICROPHONE);
        }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsAlreadyGranted = false;
            permissionsStillNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            resultCodes.add(REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsStillNeeded.isEmpty()) {
            // All missing permissions go in one request under REQUEST_PERMISSIONS, and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    permissionsStillNeeded.toArray(new String[permissionsStillNeeded.size()]),
                    REQUEST_PERMISSIONS);
        }
        return permissionsAlreadyGranted;
    }

    private void setupFirstFragment() {
        // Each call makes a new fragment, and replace removes whatever the container held. This
        // runs on every onStart that finds permissions granted.
        mCameraFragment = Camera2VideoFragmentDouble.newInstance();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, mCameraFragment, "Camera2VideoFragDouble")
                .commit();
    }

    /**
     * Callback interface for communicating rotation lock state to the activity
     *
     * @param lockState true to lock the current orientation, false to follow the sensor
     */
    @Override
    public void setRotationLock(boolean lockState) {
        if (lockState) {
            // Pins the orientation the display shows right now, as worked out by
            // getCurrentOrientation.
            setRequestedOrientation(getCurrentOrientation());
        } else {
            // Hands orientation back to the sensor, including both reverse orientations.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    private int getCurrentOrientation() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The actual width and height tell a sideways rotation apart from one that leaves the
        // screen tall. For example, ROTATION_90 on a wide display gives LANDSCAPE, while
        // ROTATION_90 on a tall display gives REVERSE_PORTRAIT.
        boolean isWide = display.getWidth() >= display.getHeight();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                // ROTATION_270 with width below height maps to plain PORTRAIT.
                return isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                // Any rotation value outside the four constants leaves the orientation
                // unspecified.
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Ensures the app always has defaults for all shared preferences.
     */
    private void ensureDefaultPreferences() {
        // False ensures call only happens once.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Set the directory for save path if it is empty.
        // This needs to be done after defaultValues.
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is taken after setDefaultValues has run, so values from the preferences XML
        // are already stored when the path is read.
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // A missing key reads as empty, so it is handled the same as an empty stored path.
        String baseSavePath = sharedPref.getString(PREF_KEY_BASE_SAVE_PATH, "");
        if (baseSavePath.isEmpty()) {
            File baseSavePathAsFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + "BothCameras");
            sharedPrefEditor.putString(PREF_KEY_BASE_SAVE_PATH, baseSavePathAsFile.getAbsolutePath());
        }
        // commit writes synchronously, even when no path was added.
        sharedPrefEditor.commit();
    }

    /**
     * Updates the Google Analytics trackers when the preference is changed.
     *
     * @return boolean telling if analytics trackers are active
     */
    public boolean updateGoogleAnalyticsTrackers() {
        // Get the app preference keyed by "pref_collect_stats" and set the analytics option.
        boolean result = true;
        // Reads the current stored choice each time, so calling this again after the preference
        // changes turns tracking on or off.
        mAllowTracking = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                CameraActivity.PREF_KEY_COLLECT_STATS, true);  // Allow on by default.
        // Update tracker(s)
        if (mAllowTracking) {
            // The tracker is built only once and then reused on later calls while tracking stays
            // allowed. Its screen name is the activity's simple class name.
            if (null == mAnalyticsTracker) {
                mAnalyticsTracker = mGoogleAnalytics.newTracker(R.xml.analytics_fragment_config);
                mAnalyticsTracker.enableAdvertisingIdCollection(true);
                mAnalyticsTracker.enableExceptionReporting(true);
                mAnalyticsTracker.setScreenName(getClass().getSimpleName());
            }
        } else { // User has disabled reporting, but that doesn't affect mGoogleAnalytics
            // Clearing the field means the next enabled call builds a fresh tracker, and the false
            // result reports that tracking is off.
            mAnalyticsTracker = null;
            result = false;
        }
        return result;
    }
}
