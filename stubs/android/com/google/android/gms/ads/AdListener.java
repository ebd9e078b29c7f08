// Stand-in for Google Play services' com.google.android.gms.ads.AdListener, since that library is
// not served here. The stand-in ads never show, so these are never called.
package com.google.android.gms.ads;

/**
 * Callbacks for ad events. Override the ones of interest.
 */
public abstract class AdListener {

    /** Called when an ad is dismissed. */
    public void onAdClosed() {
    }
}
