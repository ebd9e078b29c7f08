package ie.bradaria.daesu.puddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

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
        String[] creds = UtilsPrefs.getAuthDetails(app());
        assertEquals("demo", creds[1]);
        assertEquals("alice", creds[2]);
        String file = app().getSharedPreferences("puddle", 0).getAll().toString();
        assertFalse(file, file.contains("demo") || file.contains("alice") || file.contains(creds[0]));
    }
}
