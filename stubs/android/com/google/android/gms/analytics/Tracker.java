// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, since that
// library is not served here. It sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * A tracker for one property. Hits handed to {@link #send(Map)} are dropped.
 */
public class Tracker {

    Tracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Records nothing: no analytics service is reached.
     */
    public void send(Map<String, String> params) {
    }
}
