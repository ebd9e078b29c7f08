// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, since that
// library is not served here. It keeps the screen name it is given and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * A tracker for one property. Hits handed to {@link #send(Map)} are dropped.
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        this.mTrackingId = trackingId;
    }

    /**
     * The screen name later hits would carry.
     */
    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    /**
     * Records nothing: no analytics service is reached.
     */
    public void send(Map<String, String> params) {
    }
}
