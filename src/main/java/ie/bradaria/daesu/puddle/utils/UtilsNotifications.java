/*
 * Posts notifications through the application context captured once when the class loads, and
 * records when each kind of notification was last sent so that hasIntervalPassed can throttle
 * repeats. Times are stored under caller-chosen keys in the "notification_management" preferences;
 * the stored value and the interval are both in seconds.
 */
package ie.bradaria.daesu.puddle.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;

import java.util.Calendar;

public class UtilsNotifications {
    final static String TAG = "UtilsNotifications";
    /**
     * Read once at class initialization, so the application context must exist before any method
     * here first runs.
     */
    static Context uContext = MainApplication.getAppContext();

    public static void postNotification(Intent intentAction, String message, String item_name, int id) {
        NotificationManager mNotificationManager =
                (NotificationManager) uContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // id doubles as the request code, so each id keeps its own pending intent, and
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(uContext, id, intentAction, PendingIntent.FLAG_ONE_SHOT);


        Notification notification = new Notification.Builder(uContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(item_name)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setTicker(item_name)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message))
                .build();

        // Maximum priority and all default sound, vibration and light effects are set on the built
        // notification.
        notification.priority = Notification.PRIORITY_MAX;
        notification.defaults = Notification.DEFAULT_ALL;
        // Send
        mNotificationManager.notify(
                id,
                notification
        );
    }

    /**
     * Returns 0 when nothing was stored under the key, so the first check of hasIntervalPassed
     * always passes for any interval below the current epoch seconds.
     */
    public static Long getLastNotificationTime(String key) {
        SharedPreferences prefTime = uContext.getApplicationContext().getSharedPreferences(
                "notification_management", Context.MODE_PRIVATE);
        return prefTime.getLong(key, 0);
    }

    /**
     * t must be in seconds, matching the seconds that hasIntervalPassed compares against.
     */
    public static void setLastNotificationTime(Long t, String key) {
        // store the time that notification was sent
        SharedPreferences prefTime = uContext.getApplicationContext().getSharedPreferences(
                "notification_management", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefTime.edit();
        editor.putLong(key, t);
        editor.commit();
    }

    public static boolean hasIntervalPassed(long interval, String key) {
        boolean hasPassed = false;
        long lastNotificationTime = getLastNotificationTime(key);
        Calendar date = Calendar.getInstance();
        // Epoch milliseconds are divided down to seconds; for example, with the last time at 1000,
        // now at 4700 and an interval of 3600, the gap of 3700 passes.
        long nowTime = date.getTimeInMillis() / 1000;

        // The comparison is strict, so a gap exactly equal to the interval does not pass.
        if ((nowTime - lastNotificationTime) > interval) {
            hasPassed = true;
        }

        return hasPassed;
    }
}
