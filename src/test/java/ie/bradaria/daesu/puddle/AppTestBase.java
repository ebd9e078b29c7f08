package ie.bradaria.daesu.puddle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;

import ie.bradaria.daesu.puddle.utils.SharePrefsOscured;

import java.time.LocalTime;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import stubs.host.Host;

/**
 * Runs the app against the API stand-in: one server for the test JVM, put back to its seed before
 * each test, and a Host that follows the activities the app starts. No test starts in the two
 * minutes either side of midnight: one that crossed it would find the seed's "today" a day old, and
 * just after it the seed's times for today share the day's first seconds.
 */
public abstract class AppTestBase {

    private static ApiServer server;
    protected Host host;

    @Before
    public void startServer() throws InterruptedException {
        while (LocalTime.now().isAfter(LocalTime.of(23, 58)) || LocalTime.now().isBefore(LocalTime.of(0, 2))) {
            Thread.sleep(1000);
        }
        if (server == null) {
            server = ApiServer.start();
        } else {
            server.reset();
        }
        host = new Host();
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the seeded account as AddAccountActivity does after a good sign-in. */
    protected void storeAccount(String password) {
        SharedPreferences prefs = new SharePrefsOscured(app(), app().getSharedPreferences("puddle", 0));
        prefs.edit().putString("d", "demo").commit();
        prefs.edit().putString("up", Base64.encodeToString(("alice:" + password).getBytes(), Base64.NO_WRAP)).commit();
        prefs.edit().putString("u", "alice").commit();
    }

    protected <T> T launch(Class<?> activity, Intent extras) {
        Intent intent = new Intent(app(), activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        @SuppressWarnings("unchecked")
        T shown = (T) host.launch(intent);
        return shown;
    }

    protected static String texts(View view) {
        return String.join("\n", Host.texts(view));
    }
}
