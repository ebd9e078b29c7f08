// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest, since that library is
// not served here. A request carries nothing; no ad server is asked.
package com.google.android.gms.ads;

/**
 * A request for an ad, made with {@link Builder}.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
