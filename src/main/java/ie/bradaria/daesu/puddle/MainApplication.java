package ie.bradaria.daesu.puddle;

import android.app.Application;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps the application context for the static helpers, hands out one analytics
 * Tracker per TrackerName and fills the ad layouts with a banner.
 */
public class MainApplication extends Application {

    /**
     * Set in onCreate, before any activity or service starts. UtilsActions and
     * UtilsNotifications read it when they load.
     */
    private static Context context;

    /**
     * The trackers the app asks for.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * One tracker per name, made on first use.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return MainApplication.context;
    }

    /**
     * Returns the tracker for trackerId, making it the first time it is asked for.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(trackerId.name());
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Puts a new banner into layAd, replacing whatever it held, and requests an ad for it.
     */
    public void loadAd(LinearLayout layAd) {
        AdView adView = new AdView(layAd.getContext());
        adView.setAdSize(AdSize.BANNER);

        layAd.removeAllViews();
        layAd.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
