// Stand-in for Google Play services' com.google.android.gms.ads.AdView, since that library is not
// served here. It is a plain TextView showing the placeholder label "Ad"; nothing is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A banner view. It shows a placeholder label at the height of its {@link AdSize}.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
    }

    /**
     * Sets the banner size: full width, the size's height in dp.
     */
    public void setAdSize(AdSize adSize) {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                adSize.getHeight(), getResources().getDisplayMetrics());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Requests nothing: the placeholder label stays.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
