/*
 * Screen that collects a new ticket's summary, description, milestone, component, priority and
 * assignee for a project passed in the launching intent, then posts them as an XML body over HTTP.
 * onCreate reads the project and an optional milestone id from the extras, builds the milestone
 * and component name lists, wires the buttons and calls DisplayInfo. DisplayInfo fills the
 * spinners and installs listeners that keep the current choices in fields. The post button passes
 * those fields to createTicket, which hands the request to a CreateTicket task whose
 * UpdateTicketListener shows a toast, re-enables the inputs and hides the progress bar.
 */
package ie.bradaria.daesu.puddle;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ie.bradaria.daesu.puddle.DataModels.Projects.Components;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;
import ie.bradaria.daesu.puddle.threads.CreateTicket;
import ie.bradaria.daesu.puddle.threads.UpdateTicket;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class TicketCreateActivity extends Activity {

	private final String TAG = this.getClass().getSimpleName();

    /**
     * Screen name sent to the analytics tracker in onCreate.
     */
    private String screenName = "Ticket Create Activity";
    
	ProgressBar progressBar;
	EditText editText_Title,editText_description;
	Spinner milestone_spinner,ticket_component, assignee_spinner, priority_spinner;
	LinearLayout linTitle,linTitleDesc,linSpinners;
	Button clear,post;
	TextView txt_author;

	/**
	 * Set by the component and milestone spinner listeners and read by the post button; they stay
	 * null until a listener fires, and the component is set back to null when the trailing none
	 * entry is picked.
	 */
	Components currentSelectedComponent;
	MileStone currentSelectedMileStone;
	
	/**
	 * Starts as the "milestone_id" extra and is used to preselect the milestone spinner; the post
	 * button overwrites it with the selected milestone's id when one is set.
	 */
	private long mileStoneID;
	/**
	 * Ticket id appended to the PUT URL in updateTicketAttachments.
	 */
	long mTicketId;
	int mProjectID;
	LayoutInflater mInflater;

	Project mProject;
	
	ArrayList<File> attachmentsArr;
	
	/**
	 * An editedAssignee of 0 means no assignee (the trailing none entry or no matching current
	 * user); editedPriority comes from the priority spinner listener.
	 */
	int editedAssignee, editedPriority;
	String editedDesc, editedSummary;

	/**
	 * Display strings in the same order as the project's lists, so a spinner position maps
	 * straight to a project list index; the component and assignee lists carry one extra none
	 * entry at the end.
	 */
	ArrayList<String> mComponentsStr;
	ArrayList<String> mAssigneeStr;
	ArrayList<String> mPriorityStr;
	ArrayList<String> mMileStonesStr;
	
	MainApplication app;
	LinearLayout layAd;
	
	
	/**
	 * app is assigned in onCreate, which runs before onResume, so the ad reload here can use it
	 * each time the screen comes back.
	 */
	@Override
	protected void onResume() {
        app.loadAd(layAd);
		super.onResume();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_activity_create);
		
		
		attachmentsArr = new ArrayList<File>();

        Tracker t = ((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());


        layAd = (LinearLayout) findViewById(R.id.layad);
        app = (MainApplication) getApplication();
        app.loadAd(layAd);

		
		final ActionBar actionBar = getActionBar();
		mInflater = getLayoutInflater();
		Bundle b = getIntent().getExtras();

		// The "project" extra is required, since its id is read on the next line.
		mProject = b.getParcelable("project");

		mProjectID = mProject.getId();
		// getLong gives 0 when the key is absent, and DisplayInfo treats 0 as no milestone to
		// preselect.
		mileStoneID = b.getLong("milestone_id");
		
		actionBar.setTitle(Utils.getStringRes(this,R.string.create_new_ticket));
		actionBar.setDisplayHomeAsUpEnabled(true);

		//build array lists of project milestones descriptions for spinner
		mMileStonesStr = new ArrayList<String>();
		if(mProject.getMileStones()!=null)
			for(int i=0;i<mProject.getMileStones().size();i++)
			{
				mMileStonesStr.add(mProject.getMileStones().get(i).getTitle());

			}

		//build array lists of project component names for spinner
		mComponentsStr = new ArrayList<String>();
		if(mProject.getComponents()!=null)
			for(int i=0;i<mProject.getComponents().size();i++)
			{
				mComponentsStr.add(mProject.getComponents().get(i).getName());
			}




		// The none entry sits at index components.size(), so selecting it falls outside the
		// project list and clears the component; with 2 components it is index 2.
		mComponentsStr.add(Utils.getStringRes(this,R.string.none));

		editText_Title =  (EditText) findViewById(R.id.txtTitle);
		linTitle = (LinearLayout) findViewById(R.id.linTitle);
		linTitleDesc = (LinearLayout) findViewById(R.id.linTitleDesc);
		linSpinners = (LinearLayout) findViewById(R.id.linSpinners);
		editText_description = (EditText)  findViewById(R.id.txt_description);
		milestone_spinner = (Spinner) findViewById(R.id.milestone_spinner);
		ticket_component = (Spinner) findViewById(R.id.ticket_component);
		priority_spinner = (Spinner) findViewById(R.id.priority_spinner);
		assignee_spinner = (Spinner) findViewById(R.id.ticket_assignee);
		txt_author = (TextView)  findViewById(R.id.txt_author);

			
		clear = (Button)  findViewById(R.id.clear_button);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		post = (Button)  findViewById(R.id.post_button);
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				
				// Reads the text fields at click time, so the values sent are whatever is typed
				// when post is pressed.
				editedDesc = editText_description.getText().toString();
				editedSummary = editText_Title.getText().toString();


				if(currentSelectedMileStone!=null)
				{
					mileStoneID = currentSelectedMileStone.getId();
				}
				
				// 0 is sent when no component is selected or the none entry was chosen.
				long componentID = 0;
				if(currentSelectedComponent!=null)
					componentID = currentSelectedComponent.getId();	

				createTicket(editedPriority, editedAssignee, editedDesc, editedSummary, mileStoneID, componentID);
				// Progress bar and disabled inputs stay until UpdateTicketListener reports back,
				// which blocks a second post while the first is pending.
				progressBar.setVisibility(View.VISIBLE);
				disableFields();
			}
		});
		
		// progressBar is assigned after the post listener is built; that is enough because the
		// listener only runs on a later click, but DisplayInfo below hides it, so it must be found
		// first.
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		DisplayInfo();
	}

	/**
	 * Locks the inputs while a request is pending; enableFields reverses exactly the same set of
	 * views.
	 */
	private void disableFields()
	{
		editText_Title.setEnabled(false);
		editText_description.setEnabled(false);
		priority_spinner.setEnabled(false);
		assignee_spinner.setEnabled(false);
		ticket_component.setEnabled(false);
		post.setEnabled(false);
	}
	
	private void enableFields()
	{
		editText_Title.setEnabled(true);
		editText_description.setEnabled(true);
		priority_spinner.setEnabled(true);
		assignee_spinner.setEnabled(true);
		ticket_component.setEnabled(true);
		post.setEnabled(true);
	}
	

	/**
	 * Hides the progress bar, shows the form sections and binds each spinner to its string list
	 * and selection listener; it uses views and lists prepared in onCreate, so it must run after
	 * them.
	 */
	public void DisplayInfo() {
		
		progressBar.setVisibility(View.GONE);
		linTitle.setVisibility(View.VISIBLE);
		linTitleDesc.setVisibility(View.VISIBLE);
		linSpinners.setVisibility(View.VISIBLE);

		if(mMileStonesStr!=null)
		{
		
			// Creating adapter for spinner
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mMileStonesStr);

			// Drop down layout style - list view with radio button
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			milestone_spinner.setAdapter(spinnerArrayAdapter);

			// Finds the index whose project milestone id equals mileStoneID; this works because
			// mMileStonesStr was built from the same list in the same order.
			if(mileStoneID!=0)
			{
				for (int i=0;i<mProject.getMileStones().size();i++)
				{
					if(mProject.getMileStones().get(i).getId() == mileStoneID)
					{
						milestone_spinner.setSelection(i);
						break;
					}
				}
				
			}

			milestone_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Guards an empty milestone list, where there is no entry to take at the given
					// position.
					if(mProject.getMileStones().size()!=0)
					{
						currentSelectedMileStone = mProject.getMileStones().get(position);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				} 
			
			});


		}
		
		if(mComponentsStr!=null)
		{

			// Creating adapter for spinner
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mComponentsStr);

			// Drop down layout style - list view with radio button
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ticket_component.setAdapter(spinnerArrayAdapter);


			ticket_component.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					if(mProject.getComponents()!=null && mProject.getComponents().size()!=0)
					{
						try {
							// With 3 components, positions 0 to 2 pick a component, and position
							// 3, the none entry, sets it to null.
							if(position < mProject.getComponents().size())
								currentSelectedComponent = mProject.getComponents().get(position);
							else
								currentSelectedComponent = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
				} 

			});
		}

		try {
			mPriorityStr = new ArrayList<String>();
		// Builds five labels from Utils.getPriorityString for 1 to 5, so spinner position p holds
		// the label for p + 1.
		for(int i=1; i<6;i++)
		{
			mPriorityStr.add(Utils.getPriorityString(i));
		}


		// Creating adapter for spinner
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mPriorityStr);

		// Drop down layout style - list view with radio button
		spinnerArrayAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priority_spinner.setAdapter(spinnerArrayAdapter);
		// Index 2 is the third label, i.e. the one built from getPriorityString(3).
		priority_spinner.setSelection(2);

        priority_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {


        		
        		// Converts the chosen label back to a number through getPriorityInt, then tints
        		// the title field with that priority's colour string parsed by Color.parseColor.
        		editedPriority = Utils.getPriorityInt(mPriorityStr.get(position).toLowerCase());

        		String colour = Utils.getPriorityColour(editedPriority);
        		
        		int theColour = Color.parseColor(colour);
        		
        		editText_Title.setBackgroundColor(theColour);


			}
			public void onNothingSelected(AdapterView<?> parent) {
				} 

			});


        
        
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays -1 unless a person's id equals the project's current user id.
		int position = -1;

		try {
			mAssigneeStr = new ArrayList<String>();
            
			for(int i=0; i<mProject.getPeople().size();i++)
			{
				String name = "";

				// Shows "first last" when a first name is present, otherwise the username.
				if(!mProject.getPeople().get(i).getFirst_name().equals(""))
					name = mProject.getPeople().get(i).getFirst_name() + " " + mProject.getPeople().get(i).getLast_name();
				else
					name = mProject.getPeople().get(i).getUsername();

				if(mProject.getCurrentUser()!=null)
				{
					if(mProject.getCurrentUser().getId() == mProject.getPeople().get(i).getId())
					{
						position = i;
					}
				}
					
				mAssigneeStr.add(name);
			}

			
	        // Appended after all people, so its index equals the people count.
	        mAssigneeStr.add(Utils.getStringRes(this,R.string.none));


			// Creating adapter for spinner	
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mAssigneeStr);
			// Drop down layout style - list view with radio button
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			assignee_spinner.setAdapter(spinnerArrayAdapter);

			// no matching current user: preselect the trailing "none" entry
        	if(position==-1)
        	{
        		position = mAssigneeStr.size()-1;
        		editedAssignee = 0;
        	}

			// Preselects the current user, or the none entry when no match was found.
			assignee_spinner.setSelection(position);
			assignee_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					try {
						// With 4 people, positions 0 to 3 give that person's id and position 4,
						// the none entry, gives 0.
						if(position < mProject.getPeople().size())
							editedAssignee = mProject.getPeople().get(position).getId();
						else
							editedAssignee = 0;
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				public void onNothingSelected(AdapterView<?> parent) {
				} 

			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Colours the title from the initial selection, using position + 1 to match the 1 to 5
		// numbering of the list; at first display this is 3.
		String colour = Utils.getPriorityColour(priority_spinner.getSelectedItemPosition() + 1);
		
		editText_Title.setBackgroundColor(Color.parseColor(colour));
		

	}

	
	/**
	 * Builds a POST with Basic auth and XML headers, writes an XML ticket body, sets the URL from
	 * the stored credentials and project id, and starts CreateTicket; the outcome comes back
	 * through UpdateTicketListener.
	 */
	private void createTicket( int priority, int assignee_id, String description, String summary, long milestone_id, long component_id)
	{
		try {
			HttpPost request = new HttpPost();


			String[] creds = UtilsPrefs.getAuthDetails(this);


			// creds[0] is placed after "Basic " unchanged, and creds[1] is used in the URL,
			// so getAuthDetails must return at least two entries.
			request.addHeader("Authorization",
					"Basic " + creds[0]);

			// Both the request body and the expected response are declared as XML.
			request.addHeader("Accept", "application/xml");
			request.addHeader("Content-type", "application/xml");

			try {
				// user text is escaped so it cannot break the XML body
				request.setEntity(new StringEntity(
			            "<ticket>"+
			             "<priority>" + priority + "</priority>"+
			            "<assignee_id>" + assignee_id + "</assignee_id>"+ 
			            "<summary>" + TextUtils.htmlEncode(summary) + "</summary>"+ 
			            "<milestone_id>" + milestone_id + "</milestone_id>" +
			            "<component_id>" + component_id + "</component_id>" +
			            "<description>" + TextUtils.htmlEncode(description) + "</description>" +
			            "</ticket>", "UTF-8") );
						
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
						
			

			// creds[1] forms the host's subdomain and mProjectID selects the project whose tickets
			// collection receives the POST.
			String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProjectID +  "/tickets/";
            request.setURI(new URI(theUrl));

			
			// Runs the request off the calling code in the task and passes a new listener bound to
			// this activity for the result.
			new CreateTicket(MainApplication.getAppContext(), request, new UpdateTicketListener()).execute();

			
			
		} catch (URISyntaxException e) {
			// A malformed URL is only logged, so no request is sent and the progress bar stays
			// visible.
			e.printStackTrace();
		}

	}

	
	/**
	 * Sends a PUT to the ticket at mTicketId whose XML body links an attachment by its upload key,
	 * using the same auth, headers and host as createTicket, and reports through the same
	 * listener.
	 */
	private void updateTicketAttachments(String uploadkey)
	{
		try {
			
			
			HttpPut request = new HttpPut();
			String[] creds = UtilsPrefs.getAuthDetails(this);

			request.addHeader("Authorization",
					"Basic " + creds[0]);

			request.addHeader("Accept", "application/xml");
			request.addHeader("Content-type", "application/xml");

			try {
				request.setEntity(new StringEntity(
			            "<ticket>" +
			            		"<attachment>" +
							      "<filename>product_specification_v1.doc</filename>" +
							      "<content-type>application/octet-stream</content-type>" +
							      "<upload><key>"+ uploadkey +"</key></upload>" +
							      "</attachment></ticket>" ) );
						
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
			// Same URL as createTicket with the ticket id appended, so it addresses one ticket.
			String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProjectID +  "/tickets/" + mTicketId;
            request.setURI(new URI(theUrl));

			new UpdateTicket(MainApplication.getAppContext(), request, new UpdateTicketListener()).execute();
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}
	
	
	

	/**
	 * Shows a long, vertically centred toast from the custom_toast layout with the given text;
	 * Type picks the error or info icon.
	 */
	public void makeToast(String Type,String s) {

		// Inflate the Layout
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		// A Type matching neither constant leaves the layout's own image in place.
		if (Type.equals(Constants.ERROR))
			image.setImageResource(R.drawable.error);
		else if (Type.equals(Constants.INFO))
			image.setImageResource(R.drawable.info);

		// Set the Text for the Layout
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(s);

		// Toast details
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button acts like the back key, matching the up arrow enabled in
		// onCreate.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Receives the server result from the create and update tasks; both branches re-enable the
     * inputs so the user can edit and retry.
     */
    public class UpdateTicketListener implements TicketPostInterface<String> {
        @Override
        public void onTaskComplete(String result) {
        	
            // Success is detected by finding the "201 Created" text in the result; anything else
            // is shown as a server error with the result text appended.
            if (result.contains("201 Created")) {
            	makeToast(Constants.INFO, Utils.getStringRes(getApplicationContext(),R.string.create_success));
            	enableFields();
            } else {
            	makeToast(Constants.ERROR, Utils.getStringRes(getApplicationContext(),R.string.server_error) + " " + result);
            	enableFields();
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
