// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics, since that
// library is not served here. It only hands out Trackers, which record nothing remote.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point that makes {@link Tracker}s. One instance per process.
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
     * A new tracker for the given property id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
