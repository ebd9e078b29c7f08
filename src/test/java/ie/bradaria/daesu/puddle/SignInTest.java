/*
 * Tests sign-in under Robolectric. SplashActivity routes to AddAccountActivity when no account is
 * stored, when the stored one is refused or when it can't be read; otherwise it routes to
 * ProjectSelectActivity. The form tests type into its three fields through fill(), click login and
 * look at whichever activity is shown. They check field errors, the failure toast, cleared fields,
 * what is stored and sign-out. The last tests check that the preference files hold no plain keys
 * or values. They also check that a value that can't be read back counts as no account.
 */
package ie.bradaria.daesu.puddle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.service.PuddleService;
import ie.bradaria.daesu.puddle.utils.SharePrefsOscured;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    /**
     * Same order as the string arrays and fill's arguments: subdomain, user name, password. So one
     * index picks the same field in each.
     */
    private static final int[] FIELDS = {R.id.editTextSubdomain, R.id.editTextUsername, R.id.editTextPassword};

    private Activity fill(Activity form, String subdomain, String user, String password) {
        ((EditText) form.findViewById(R.id.editTextSubdomain)).setText(subdomain);
        ((EditText) form.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) form.findViewById(R.id.editTextPassword)).setText(password);
        form.findViewById(R.id.buttonLogin).performClick();
        return host.follow();
    }

    @Test
    public void rightAccountIsStoredAndOpensTheProjectList() {
        Activity form = launch(SplashActivity.class, null);
        assertTrue(form instanceof AddAccountActivity);

        Activity shown = fill(form, "demo", "alice", "secret");

        assertTrue(shown instanceof ProjectSelectActivity);
        // In the auth details array, index 1 is the subdomain and index 2 the user name. Index 0
        // is checked only against the raw file below.
        String[] creds = UtilsPrefs.getAuthDetails(app());
        assertEquals("demo", creds[1]);
        assertEquals("alice", creds[2]);
        String file = app().getSharedPreferences("puddle", 0).getAll().toString();
        // The raw preferences dump must contain none of these plain strings, so the details are
        // stored only in obscured form.
        assertFalse(file, file.contains("demo") || file.contains("alice") || file.contains(creds[0]));
    }

    @Test
    public void anEmptyFieldGetsTheErrorAndNothingIsSent() {
        String[] good = {"demo", "alice", "secret"};
        for (int empty = 0; empty < FIELDS.length; empty++) {
            // Cloned so each pass blanks just one field and the good values stay whole for later
            // passes.
            String[] typed = good.clone();
            typed[empty] = "";
            Activity form = launch(AddAccountActivity.class, null);

            Activity shown = fill(form, typed[0], typed[1], typed[2]);

            // No request went out: no answer cleared the fields or showed a toast.
            assertSame(form, shown);
            assertEquals(0, ShadowToast.shownToastCount());
            assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
            for (int f = 0; f < FIELDS.length; f++) {
                EditText field = (EditText) form.findViewById(FIELDS[f]);
                // Only the blank field carries the error text; the others must have none.
                assertEquals(f == empty ? "This field can't be empty" : null,
                        field.getError() == null ? null : field.getError().toString());
                // Unlike a refused sign-in, a blank-field check keeps what was typed.
                assertEquals(typed[f], field.getText().toString());
                assertTrue(field.isEnabled());
            }
        }
        // Checked after all three passes: none of them stored anything.
        assertArrayEquals(new String[3], UtilsPrefs.getAuthDetails(app()));
    }

    @Test
    public void wrongPasswordOrSubdomainShowsTheCredentialsErrorAndClearsTheFields() {
        // The second subdomain makes no address at all.
        String[][] typed = {{"demo", "alice", "wrong"}, {"my team", "alice", "secret"}};
        for (int i = 0; i < typed.length; i++) {
            Activity form = launch(SplashActivity.class, null);

            Activity shown = fill(form, typed[i][0], typed[i][1], typed[i][2]);

            assertSame(form, shown);
            // The toast count is not reset between loop passes, so pass 0 expects 1 and pass 1
            // expects 2.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            View toast = ShadowToast.getLatestToast().getView();
            assertEquals("Sign in failed. Check the subdomain, user name and password.",
                    ((TextView) toast.findViewById(R.id.text)).getText().toString());
            for (int id : FIELDS) {
                EditText field = (EditText) form.findViewById(id);
                // A refused sign-in empties all three fields and leaves them enabled for retyping.
                assertEquals("", field.getText().toString());
                assertTrue(field.isEnabled());
            }
            assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
            assertArrayEquals(new String[3], UtilsPrefs.getAuthDetails(app()));
        }
    }

    @Test
    public void storedAccountOpensTheProjectListAtStart() {
        storeAccount("secret");

        Activity shown = launch(SplashActivity.class, null);

        assertTrue(shown instanceof ProjectSelectActivity);
        assertEquals("alice", shown.getActionBar().getSubtitle());
        // The first service the host saw started is PuddleService.
        assertTrue(host.services().get(0) instanceof PuddleService);
    }

    @Test
    public void storedAccountTheServerRefusesOpensTheSignInAtStart() {
        // The server refuses this password, so the splash falls back to the sign-in form.
        storeAccount("old-password");
        assertTrue(launch(SplashActivity.class, null) instanceof AddAccountActivity);

        // a subdomain that doesn't resolve
        storeAccount("secret");
        // Written through the obscuring wrapper, as the app writes, so the app reads "nowhere"
        // back as a real value.
        new SharePrefsOscured(app(), app().getSharedPreferences("puddle", 0)).edit().putString("d", "nowhere").commit();
        assertTrue(launch(SplashActivity.class, null) instanceof AddAccountActivity);
    }

    @Test
    public void signOutForgetsTheAccountAndShowsTheSignIn() {
        storeAccount("secret");
        Activity list = launch(SplashActivity.class, null);
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem signOut = menu.findItem(R.id.action_sign_out);
        assertEquals("Sign out", signOut.getTitle().toString());

        list.onOptionsItemSelected(signOut);
        Activity shown = host.follow();

        assertTrue(shown instanceof AddAccountActivity);
        // Either state is accepted, depending on how far the activity's lifecycle has run.
        assertTrue(list.isFinishing() || list.isDestroyed());
        assertArrayEquals(new String[3], UtilsPrefs.getAuthDetails(app()));
        // Signing out clears the whole preferences file, not just the auth entries.
        assertTrue(app().getSharedPreferences("puddle", 0).getAll().isEmpty());
    }

    /** No key or value of the file is one of the plain strings. */
    private void assertObscured(String fileName, String... plain) {
        // Entries are compared by equals against Strings, so only String keys and values can match
        // a plain string.
        for (Map.Entry<String, ?> entry : app().getSharedPreferences(fileName, 0).getAll().entrySet()) {
            assertFalse(entry.toString(), Arrays.asList(plain).contains(entry.getKey())
                    || Arrays.asList(plain).contains(entry.getValue()));
        }
    }

    @Test
    public void obscuredPrefsHideKeysAndReadAnUnreadableValueAsDefault() {
        storeAccount("secret");
        UtilsPrefs.saveAdTime(app(), 1234567L);
        // The ad time reads back exactly as saved, although the file hides both its key and its
        // value.
        assertEquals(Long.valueOf(1234567L), UtilsPrefs.getAdTime(app()));
        assertObscured("ad_time", "time", "1234567");
        assertObscured("puddle", "d", "up", "u", "demo", "alice");
        SharedPreferences file = app().getSharedPreferences("puddle", 0);
        Map<String, ?> stored = file.getAll();
        // Three entries, matching the three plain keys checked just above.
        assertEquals(3, stored.size());

        // Each stored value cut short by a byte: it can no longer be decrypted.
        SharedPreferences.Editor edit = file.edit();
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            byte[] value = Base64.decode((String) entry.getValue(), Base64.NO_WRAP);
            // Drops the last decoded byte and re-encodes; for example, a 32-byte value is stored
            // back as 31 bytes.
            edit.putString(entry.getKey(), Base64.encodeToString(Arrays.copyOf(value, value.length - 1), Base64.NO_WRAP));
        }
        edit.commit();

        // Values that can't be read come back as defaults, so all three details are null and the
        // splash shows the sign-in form.
        assertArrayEquals(new String[3], UtilsPrefs.getAuthDetails(app()));
        assertTrue(launch(SplashActivity.class, null) instanceof AddAccountActivity);
    }
}
