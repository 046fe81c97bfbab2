/*
 * Shows the app's settings screen from an XML preference resource and keeps the summaries and
 * icons of four key-assignment lists in step with their stored values. onCreate builds the screen,
 * writes the package version into the version entry, sets the first summaries and icons, and
 * registers the fragment as a shared-preference listener until onDestroy. onResume shows the
 * action bar and takes the host CameraActivity's analytics tracker; onPause hides the bar and
 * drops the tracker. A change to any of the four list keys refreshes that entry and, while a
 * tracker is held, sends an event.
 */
package com.lanvivan.android.bothcameras;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "SettingsFragment";
    /**
     * Set in onResume only when the host reports a usable tracker, and cleared in onPause, so
     * change events are sent only while the fragment is resumed; null means no events are sent.
     */
    private Tracker mAnalyticsTracker; // Tracker for Google Analytics

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Set Version
        String version = "UNKOWN ERROR";
        // The fallback text stays in place if the package lookup throws. The field tracker is not
        // set yet during onCreate, so the failure is reported through the activity's own tracker
        // as a non-fatal exception.
        try {
            Activity act = getActivity();
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception catchAll) {
            String errorString = "Failed getting package version info: " + catchAll.getMessage();
            Log.e(TAG, errorString);
            // Get Google Analytics tracker for logging exceptions, sending views, logging interactions with user
            CameraActivity act = (CameraActivity) getActivity();
            if (act.updateGoogleAnalyticsTrackers()) {
                act.mAnalyticsTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(errorString)
                        .setFatal(false)
                        .build());
            }
        }
        // The version must be stored in the entry before initializeDynamicValues runs, because
        // that call copies the entry's text into its summary.
        EditTextPreference versionPref = (EditTextPreference) findPreference(CameraActivity.PREF_KEY_VERSION);
        versionPref.setText(version);


        initializeDynamicValues(); // set up the appropriate summary text bases on the default values and/or respect the user's choices
        // If callback isn't registered in onCreate, it won't respond to first change like intended
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Paired with onPause, so the action bar and the settings title are shown only while this
     * fragment is resumed. The cast assumes the host activity is a CameraActivity; any other host
     * would throw ClassCastException here and in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Show the action bar and title it with the name of this fragment
        Activity a = getActivity();
        a.setTitle(R.string.title_settingsFragment);
        a.getActionBar().show();

        // Get Google Analytics tracker for logging exceptions, sending views, logging interactions with user
        CameraActivity act = (CameraActivity) getActivity();
        // If the update fails, the field keeps its value from onPause, which is null, so no events
        // are sent during this visit.
        if (act.updateGoogleAnalyticsTrackers()) {
            mAnalyticsTracker = act.mAnalyticsTracker;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide the action bar
        CameraActivity act = (CameraActivity) getActivity();
        act.getActionBar().hide();

        mAnalyticsTracker = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener that was registered in onCreate, so it stays attached for the whole
        // life of the fragment, including while paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Show the "Do Nothing" setting below the type of function for "Camera Key", "Volume Up/Down" keys
        switch (key) {
            case CameraActivity.PREF_KEY_USE_CAMERA_KEY:
            case CameraActivity.PREF_KEY_USE_ENTER_KEY:
            case CameraActivity.PREF_KEY_USE_VOLUME_UP:
            case CameraActivity.PREF_KEY_USE_VOLUME_DOWN:
                // The new value is read back from the changed entry, so its icon and summary match
                // what was just stored.
                ListPreference listPref = (ListPreference) findPreference(key);
                setIcon(listPref);
                appendFunctionText(listPref);
                if (mAnalyticsTracker != null) {
                    // The event value parses the stored list value as a Long, so a value of "2" is
                    // sent as 2. This relies on every list value being a numeric string; any other
                    // string would throw NumberFormatException.
                    mAnalyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Settings")
                            .setAction(key)
                            .setLabel("changed to")
                            .setValue(Long.valueOf(listPref.getValue()))
                            .build());
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    /**
     * Only text entries get their text copied into their summary. A null or any other preference
     * fails the instanceof test and is left unchanged.
     */
    private void replicateValueAsSummary(Preference pref) {
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        }
    }

    /**
     * Builds the summary as the input's label, a space, then the function's label. For example,
     * the camera key with value "1" gives the pref_cameraKeyShutter text followed by the
     * pref_takeAPhoto text. An unknown key or value adds an empty piece, which leaves a stray
     * leading or trailing space. A null entry is skipped.
     */
    private void appendFunctionText(ListPreference pref) {
        if (pref != null) {
            String setting = "";
            switch (pref.getKey()) {
                case CameraActivity.PREF_KEY_USE_CAMERA_KEY:
                    setting = getString(R.string.pref_cameraKeyShutter);
                    break;
                case CameraActivity.PREF_KEY_USE_ENTER_KEY:
                    setting = getString(R.string.pref_enterShutter);
                    break;
                case CameraActivity.PREF_KEY_USE_VOLUME_UP:
                    setting = getString(R.string.pref_volumeUpShutter);
                    break;
                case CameraActivity.PREF_KEY_USE_VOLUME_DOWN:
                    setting = getString(R.string.pref_volumeDownShutter);
                    break;
                default:
                    setting = "";
                    break;
            }

            String function = "";
            switch (pref.getValue()) {
                case "0":   // nothing
                    function = getString(R.string.pref_doNothing);
                    break;
                case "1":   // take a photo
                    function = getString(R.string.pref_takeAPhoto);
                    break;
                case "2":   // take a video
                    function = getString(R.string.pref_takeAVideo);
                    break;
                default:
                    function = "";
                    break;
            }

            // This next part assumes this is only receiving ListPreference that are each showing what a particular input is assigned to do
            pref.setSummary(setting + " " + function);
        }
    }

    /**
     * Picks the icon for values "0", "1" and "2". Any other value leaves the current icon as it
     * is, and a null entry is skipped.
     */
    private void setIcon(ListPreference listPreference) {
        if (listPreference != null) {
            String value = listPreference.getValue();
            switch (value) {
                case "0":   // nothing
                    listPreference.setIcon(R.drawable.ic_clear_24dp);
                    break;
                case "1":   // take a photo
                    listPreference.setIcon(R.drawable.ic_camera_black_24dp);
                    break;
                case "2":   // take a video
                    listPreference.setIcon(R.drawable.ic_videocam_black_24dp);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called once, from onCreate. Afterwards only the four list entries are refreshed, by
     * onSharedPreferenceChanged; the summaries of the three text entries are set only here.
     */
    private void initializeDynamicValues() {
        appendFunctionText((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_CAMERA_KEY));
        appendFunctionText((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_ENTER_KEY));
        appendFunctionText((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_VOLUME_UP));
        appendFunctionText((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_VOLUME_DOWN));
        setIcon((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_CAMERA_KEY));
        setIcon((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_ENTER_KEY));
        setIcon((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_VOLUME_UP));
        setIcon((ListPreference) findPreference(CameraActivity.PREF_KEY_USE_VOLUME_DOWN));
        replicateValueAsSummary(findPreference(CameraActivity.PREF_KEY_VERSION));
        replicateValueAsSummary(findPreference(CameraActivity.PREF_KEY_BASE_SAVE_PATH));
        replicateValueAsSummary(findPreference(CameraActivity.PREF_KEY_AUTHOR));
    }
}
