// Stand-in for Google Play services' com.google.android.gms.ads.AdSize, since that library is not
// served here. It only gives the banner view its size in dp.
package com.google.android.gms.ads;

/**
 * The size of a banner, in dp.
 */
public class AdSize {

    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mHeight;

    public AdSize(int width, int height) {
        this.mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
