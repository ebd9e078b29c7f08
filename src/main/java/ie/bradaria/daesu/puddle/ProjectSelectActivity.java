package ie.bradaria.daesu.puddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ie.bradaria.daesu.puddle.fragments.ProjectsListMainFragment;
import ie.bradaria.daesu.puddle.service.PuddleService;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

/**
 * The project list screen, opened by SplashActivity once the stored account has been accepted. It
 * hosts ProjectsListMainFragment, shows the signed-in user name in the action bar, offers sign out
 * and starts PuddleService for the starred projects' updates.
 */
public class ProjectSelectActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    private String screenName = "Project Select Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get tracker.
        Tracker t = ((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // The user name AddAccountActivity saved under "u" sits at index 2 of the auth details.
        getActionBar().setSubtitle(UtilsPrefs.getAuthDetails(this)[2]);

        // Only on a fresh start. After recreation the FragmentManager restores the fragment
        // itself. The fragment fills the content view, so no layout of its own is needed.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ProjectsListMainFragment.newInstance(), ProjectsListMainFragment.TAG)
                    .commit();
        }

        // Fetches today's activity of the starred projects in the background.
        startService(new Intent(this, PuddleService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_sign_out, Menu.NONE, R.string.sign_out);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sign_out) {
            signOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forgets the stored account and goes back to the sign-in screen. Finishing keeps Back from
     * returning to the list of the account just removed.
     */
    private void signOut() {
        UtilsPrefs.removeAuthDetails(this);
        Intent i = new Intent(this, AddAccountActivity.class);
        startActivity(i);
        finish();
    }
}
