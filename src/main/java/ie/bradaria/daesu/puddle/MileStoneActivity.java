/*
 * Shows the tickets of one milestone in a project, using the Project and MileStone parcelables
 * passed as the "project" and "milestone" intent extras. onCreate reads them, sets the action bar
 * title and calls getMileStoneInfo, which sends a Basic-authenticated GET to the Unfuddle
 * milestone endpoint through GetMileStone. When GetMileStoneListener receives the result, its
 * tickets are copied into the milestone and showFragment puts a
 * ProjectTicketsByMileStonesMainFragment into content_frame. The screen also opens TicketActivity
 * and TicketCreateActivity, passing the same project along.
 */
package ie.bradaria.daesu.puddle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketsByMileStonesFragments.ProjectTicketsByMileStonesMainFragment;
import ie.bradaria.daesu.puddle.interfaces.MileStoneInterface;
import ie.bradaria.daesu.puddle.threads.GetMileStone;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

public class MileStoneActivity extends Activity {

	final String TAG = getClass().getSimpleName();
	private ListAdapter mAdapter;
	private MileStone mMileStone;
	Spinner ticket_status;
	boolean firstTime = true;
	/**
	 * Refers to the task started by the latest getMileStoneInfo call.
	 */
	GetMileStone mGetMileStone;
	Project mProject;
	private long mileStoneID;
	ProgressBar progressBar;
	private String screenName = "MileStone Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_milestone_container);
		
		// Get tracker.
        Tracker t = ((MainApplication) getApplication()).getTracker(
            MainApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
		
		final ActionBar actionBar = getActionBar();

		// Both extras must be present; a missing extras bundle or milestone makes getExtras or
		// getId fail here, before anything is loaded.
		mProject = getIntent().getExtras().getParcelable("project");
		mMileStone = getIntent().getExtras().getParcelable("milestone");
		mileStoneID = mMileStone.getId();
		actionBar.setTitle(mMileStone.getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);

		ticket_status = (Spinner) findViewById(R.id.ticket_status);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		getMileStoneInfo(Constants.ALL_TICKETS);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.project_ticket, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnVal = true;
		// Home acts as back and the add-ticket item opens the creation screen; other items go to
		// the superclass, and its answer is returned.
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_add_new_ticket:
			showCreateNewTicket();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	public void getMileStoneInfo(String ticket_type) {

		try {
			final HttpGet request = new HttpGet();
			
			// creds[0] is the encoded credential sent after "Basic", and creds[1] is the subdomain
			// used for the host.
			String[] creds = UtilsPrefs.getAuthDetails(this);
			request.addHeader("Authorization", "Basic " + creds[0]);
			request.addHeader("Accept", "application/json");

			final String theUrl = "https://"
					+ creds[1]
					+ ".unfuddle.com/api/v1/projects/" + mProject.getId() +"/milestones/"+ mileStoneID +"/"+ ticket_type;
			request.setURI(new URI(theUrl));

			mGetMileStone = (GetMileStone) new GetMileStone(MainApplication.getAppContext(), request,
					new GetMileStoneListener()).execute();

		} catch (final URISyntaxException e) {
			// On a malformed URI only the stack trace is printed: no task starts, the listener
			// never runs and no fragment is shown.
			e.printStackTrace();
		}

	}
	
	public class GetMileStoneListener implements MileStoneInterface<MileStone> {

		@Override
		public void onTaskComplete(MileStone result) {
			firstTime = false;
			// Only the tickets are taken from the result, so the title and id that came with the
			// intent stay on mMileStone.
			mMileStone .setTickets(result.getTickets());
			showFragment();
		}

	}
	
	private void showFragment(){
		Bundle args = new Bundle();
		args.putParcelable("project", mProject);
		// The milestone passed on here is the one that now holds the fetched tickets.
		args.putParcelable("milestone", mMileStone);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace, not add: a fragment restored after recreation or put there by an earlier load
		// gives way to this one.
		fragmentTransaction.replace(R.id.content_frame, ProjectTicketsByMileStonesMainFragment.newInstance(args));
		// The load may end after the state is saved; a restored screen loads again in onCreate.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Opens TicketActivity for one ticket, sending its id under ticket_number together with the
	 * project.
	 */
	public void showTicketActivity(long ticketId) {
		Intent i = new Intent(this, TicketActivity.class);
		Bundle b = new Bundle();
		b.putLong("ticket_number", ticketId);
		b.putParcelable("project", mProject);
		i.putExtras(b);
		startActivity(i);
	}
	
	/**
	 * Opens TicketCreateActivity with the project and with this milestone's id under milestone_id.
	 */
	public void showCreateNewTicket(){
		Bundle b =  new Bundle();
		b.putParcelable("project", mProject);
		b.putLong("milestone_id", mileStoneID);
		Intent i = new Intent(this, TicketCreateActivity.class);
		i.putExtras(b);
		startActivity(i);
	}

}
