/*
 * Opens SettingsFragment through CameraActivity's info button and checks the preference summaries,
 * the icon set for a chosen volume-up action, and the analytics hits sent when a preference
 * changes, with statistics on and off. Hits are counted from the Tracker's INFO log lines that
 * contain "&t=event". Before each test setUp grants all permissions and registers both cameras, so
 * the activity starts without asking.
 */
package com.lanvivan.android.bothcameras;

import static com.lanvivan.android.bothcameras.CameraTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        grantAllPermissions();
        addBackAndFrontCameras();
    }

    private SettingsFragment openSettings() {
        mActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Idling before the click lets posted startup work run; idling after it lets the fragment
        // transaction that shows the settings run.
        shadowOf(mActivity.getMainLooper()).idle();
        mActivity.findViewById(R.id.info).performClick();
        shadowOf(mActivity.getMainLooper()).idle();
        // A ClassCastException here means something other than the settings fragment is in the
        // container.
        return (SettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.container);
    }

    private long hits() {
        // Counts only INFO entries under the Tracker's tag containing "&t=event", so event hits
        // are counted and other log lines are not.
        return ShadowLog.getLogsForTag(Tracker.TAG).stream()
                .filter(log -> log.type == Log.INFO && log.msg.contains("&t=event")).count();
    }

    @Test
    public void summaryIconAndAnalyticsFollowAChangedShutterKey() {
        SettingsFragment settings = openSettings();
        assertTrue(mActivity.getActionBar().isShowing());
        assertEquals("1.0", settings.findPreference(CameraActivity.PREF_KEY_VERSION).getSummary());
        assertEquals("Lanvivan",
                settings.findPreference(CameraActivity.PREF_KEY_AUTHOR).getSummary());
        // The shown save path must equal the stored one; if none is stored, both are null.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app())
                        .getString(CameraActivity.PREF_KEY_BASE_SAVE_PATH, null),
                settings.findPreference(CameraActivity.PREF_KEY_BASE_SAVE_PATH).getSummary());
        ListPreference volumeUp =
                (ListPreference) settings.findPreference(CameraActivity.PREF_KEY_USE_VOLUME_UP);
        assertEquals("Volume up: Nothing", volumeUp.getSummary());

        // Value "2" must give the summary "Video", the videocam icon and exactly one event hit.
        volumeUp.setValue("2");
        assertEquals("Volume up: Video", volumeUp.getSummary());
        assertEquals(R.drawable.ic_videocam_black_24dp,
                shadowOf(volumeUp.getIcon()).getCreatedFromResId());
        assertEquals(1, hits());
        // The first line logged under the Tracker's tag is taken to be that hit.
        String hit = ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg;
        // The hit must carry the preference key as action, Settings as category and the chosen
        // value 2.
        assertTrue(hit, hit.contains("&ea=pref_volume_up_is_shutter")
                && hit.contains("&ec=Settings") && hit.contains("&ev=2"));
    }

    @Test
    public void noHitIsSentWhileStatisticsAreOff() {
        // Committed synchronously before the activity is built, so the activity starts with
        // statistics off and creates no tracker.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(CameraActivity.PREF_KEY_COLLECT_STATS, false).commit();
        SettingsFragment settings = openSettings();
        assertNull(mActivity.mAnalyticsTracker);
        ListPreference camera =
                (ListPreference) settings.findPreference(CameraActivity.PREF_KEY_USE_CAMERA_KEY);
        // Value "0" gives the summary "Nothing", and with statistics off no hit is logged.
        camera.setValue("0");
        assertEquals("Camera key: Nothing", camera.getSummary());
        assertEquals(0, hits());
    }
}
