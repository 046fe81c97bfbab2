/*
 * Plain stand-in for Google Analytics (play-services-analytics), whose served versions can't sit
 * beside play-services-location 15.0.1: only the members the app calls. It sends nothing over the
 * network; its trackers log each hit.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The app-wide analytics instance that makes trackers.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * @param configResId the tracker's XML configuration, which this stand-in does not read
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
