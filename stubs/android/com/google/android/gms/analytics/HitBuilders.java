// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders, since that
// library is not served here. The builders make an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hits a {@link Tracker} sends.
 */
public class HitBuilders {

    /**
     * Builds a screen view hit.
     */
    public static class AppViewBuilder {

        public AppViewBuilder() {
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
