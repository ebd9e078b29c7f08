// Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd, since that library
// is not served here. It loads nothing and never shows.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. Here no ad is ever loaded, so {@link #show()} does nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * Requests nothing: there is no ad server.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * False: no ad is ever loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing, since no ad is ever loaded.
     */
    public void show() {
    }
}
