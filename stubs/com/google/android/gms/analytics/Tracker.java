/*
 * Plain stand-in for Google Analytics' Tracker: only the members the app calls. send logs the hit
 * under the tag "GAv4" instead of sending it over the network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits, each with the fields that were set on the tracker itself.
 */
public class Tracker {
    public static final String TAG = "GAv4";

    private final Map<String, String> mFields = new HashMap<>();

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mFields.put("&ate", enabled ? "1" : "0");
    }

    public void enableExceptionReporting(boolean enabled) {
        mFields.put("&exr", enabled ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit: " + hit);
    }
}
