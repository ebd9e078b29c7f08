/*
 * Reads and writes app settings in SharedPreferences. The ad time and the sign-in details go
 * through the SharePrefsOscured wrapper, in the "ad_time" and "puddle" files. The notification
 * on/off flags are kept in a separate, unwrapped file keyed by notification type.
 */
package ie.bradaria.daesu.puddle.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UtilsPrefs {

    final static String TAG = "Utils";

    public static void saveAdTime(Context context, Long time) {

        SharedPreferences prefs = new SharePrefsOscured(context, context.getSharedPreferences("ad_time", Context.MODE_PRIVATE));
        // commit writes synchronously before returning.
        prefs.edit().putLong("time", time).commit();

    }

    public static Long getAdTime(Context context) {
        SharedPreferences prefs = new SharePrefsOscured(context, context.getSharedPreferences("ad_time", Context.MODE_PRIVATE));
        // Returns 0 when no time has been saved.
        return prefs.getLong("time", 0);
    }

    /**
     * Returns [credentials, domain, username] in that order; each entry is null when its key is
     * absent.
     */
    public static String[] getAuthDetails(Context uContext) {


        SharedPreferences prefs = new SharePrefsOscured(uContext, uContext.getSharedPreferences("puddle", Context.MODE_PRIVATE));
        String domain = prefs.getString("d", null);
        String base64EncodedCredentials = prefs.getString("up", null);
        String username = prefs.getString("u", null);
        String[] creds = {base64EncodedCredentials, domain, username};

        return creds;
    }

    public static void removeAuthDetails(Context uContext) {

        SharedPreferences prefs = new SharePrefsOscured(uContext, uContext.getSharedPreferences("puddle", Context.MODE_PRIVATE));
        // Each key is removed in its own synchronous commit.
        prefs.edit().remove("d").commit();
        prefs.edit().remove("up").commit();
        prefs.edit().remove("u").commit();
    }

    public static void setSignedIn(Context uContext, boolean b, String _provider) {
    }


    /**
     * A type that was never set counts as disabled.
     */
    public static boolean isRecieveNotification(Context uContext, String _type) {
        boolean enabled;
        SharedPreferences prefs = uContext.getSharedPreferences("com.samsung.galaxylife", Context.MODE_PRIVATE);
        enabled = prefs.getBoolean(_type, false);
        return enabled;
    }

    public static void setRecieveNotification(Context uContext, boolean b, String _type) {
        SharedPreferences prefs = uContext.getSharedPreferences("com.samsung.galaxylife", Context.MODE_PRIVATE);

        SharedPreferences.Editor mEdit = prefs.edit();


        // The flag is stored under the type string itself, so each notification type needs a
        // distinct key.
        mEdit.putBoolean(_type, b);

        /* apply is fast and done asynchronously... commit works too */
        mEdit.apply();

    }

}
