package ie.bradaria.daesu.puddle.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formatting and the interval check for showing an ad.
 */
public class UtilsTime {
    final static String TAG = "UtilsTime";

    /**
     * The day, the month's English name and the year, e.g. "17 December 2026", in the calendar's
     * own time zone.
     */
    public static String getEnglishDate(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    /**
     * The date as the API takes it in start_date and end_date, e.g. "2026-12-17", in the
     * calendar's own time zone.
     */
    public static String getFormattedDate(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    /**
     * True when more than interval seconds have passed between the last saved ad time and
     * nowSeconds; both are seconds since the epoch and the comparison is strict, as in
     * UtilsNotifications.hasIntervalPassed. No saved time reads as 0, so it passes.
     */
    public static boolean hasIntervalPassed(Context context, long nowSeconds, int interval) {
        boolean hasPassed = false;
        long lastAdTime = UtilsPrefs.getAdTime(context);

        if ((nowSeconds - lastAdTime) > interval) {
            hasPassed = true;
        }

        return hasPassed;
    }
}
