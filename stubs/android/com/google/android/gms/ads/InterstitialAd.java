// Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd, since that library
// is not served here. It loads nothing and never shows: isLoaded() is always false.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. Here no ad is ever loaded, so {@link #show()} does nothing.
 */
public class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
        this.mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.mAdListener = adListener;
    }

    /**
     * Requests nothing: there is no ad server.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows nothing, since no ad is ever loaded.
     */
    public void show() {
    }
}
