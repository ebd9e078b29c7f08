/*
 * Lets the user edit a project ticket. The project and an optional ticket arrive as parcelables in
 * the launching intent. The title, description and four spinners (status, priority, assignee and
 * component) are filled from the project's lists, with the ticket's current values preselected.
 * Spinner listeners keep the chosen values in the edited* fields and currentSelectedComponent. The
 * post button reads the text fields, builds an XML PUT request and hands it to an UpdateTicket
 * background task, disabling the inputs until UpdateTicketListener gets the result.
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
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;
import ie.bradaria.daesu.puddle.threads.UpdateTicket;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class TicketEditActivity extends Activity{

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Sent to the analytics tracker as the screen name for the view hit in onCreate.
	 */
	private String screenName = "Ticket Edit/Create Activity";
	
	Project mProject;
	TicketAllDetails mTicketAllDetails;
	int mProjectID;
	/**
	 * Stays 0 when the intent carries no ticket, and is then used as-is in the request URL.
	 */
	long mTicketId;
	
	/**
	 * Written by the spinner listeners and read by the post button; editedAssignee 0 stands for
	 * the trailing "none" entry.
	 */
	String editedSummary, editedDesc, editedStatus;
	int editedPriority, editedAssignee;
	/**
	 * Null until a real component is picked, and reset to null when the "none" entry is chosen.
	 */
	Components currentSelectedComponent;
	
	EditText editText_Title, editText_description;
	LinearLayout linTitle, linTitleDesc, linSpinners;
	Spinner priority_spinner, ticket_status, assignee_spinner, ticket_component;
	ArrayList<String> mStatusStr, mPriorityStr, mAssigneeStr, mComponentsStr;
	ArrayList<File> attachmentsArr = null;
	Button clear, post;
	TextView txt_author;
	ProgressBar progressBar;
	LayoutInflater mInflater;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_activity_edit);
		
		// One app view hit is sent each time the activity is created, so a recreated activity
		// counts again.
		Tracker t = ((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		attachmentsArr = new ArrayList<File>();
		
		ActionBar actionBar = getActionBar();
		
		mInflater = getLayoutInflater();
		
		Bundle extra = getIntent().getExtras();
		if (extra == null) {
			finish();
		}
		// The project is read unconditionally; its id becomes part of the PUT URL and its lists
		// feed every spinner.
		mProject = extra.getParcelable("project");
		mProjectID = mProject.getId();
		mTicketAllDetails = extra.getParcelable("ticket");
		if (mTicketAllDetails != null)
			mTicketId = mTicketAllDetails.getId();

		// The title is always the edit string, whether or not a ticket was passed.
		actionBar.setTitle(Utils.getStringRes(this, R.string.edit_ticket));
		
		actionBar.setDisplayHomeAsUpEnabled(true);

			
		editText_Title = (EditText) findViewById(R.id.txtTitle);
		linTitle = (LinearLayout) findViewById(R.id.linTitle);
		linTitleDesc = (LinearLayout) findViewById(R.id.linTitleDesc);
		linSpinners = (LinearLayout) findViewById(R.id.linSpinners);
		editText_description = (EditText) findViewById(R.id.txt_description);
		priority_spinner = (Spinner) findViewById(R.id.priority_spinner);
		ticket_status = (Spinner) findViewById(R.id.ticket_status);
		assignee_spinner = (Spinner) findViewById(R.id.ticket_assignee);
		ticket_component = (Spinner) findViewById(R.id.ticket_component);
		txt_author = (TextView) findViewById(R.id.txt_author);
		clear = (Button) findViewById(R.id.clear_button);
		// Leaves the screen through the same path as the back key, so nothing is sent.
		clear.setOnClickListener(new View.OnClickListener(){
			
			//Discard changes and go back
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		post = (Button) findViewById(R.id.post_button);
		post.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//Get field values
				editedDesc = editText_description.getText().toString();
				editedSummary = editText_Title.getText().toString();
				// 0 is sent as component_id when no component is selected.
				long componentId = 0;
				
				if (currentSelectedComponent != null)
					componentId = currentSelectedComponent.getId();

			    // updateTicket returns as soon as the background task is started, so the progress
			    // bar and disabled fields stay in place until UpdateTicketListener runs.
			    updateTicket(editedStatus, editedPriority, editedAssignee, editedDesc, editedSummary, componentId);
								
				progressBar.setVisibility(View.VISIBLE);
				disableFields();
			}
		});
		

		progressBar = (ProgressBar) findViewById(R.id.progressBar);		
		// DisplayInfo hides this again straight away, because all of its data comes from the
		// intent extras and nothing is loaded first.
		progressBar.setVisibility(View.VISIBLE);

		DisplayInfo();
	}
	
	/**
	 * Locks every input while a request is in flight, so the values being sent cannot be changed.
	 */
	private void disableFields() {
		editText_Title.setEnabled(false);
		editText_description.setEnabled(false);
		ticket_status.setEnabled(false);
		priority_spinner.setEnabled(false);
		assignee_spinner.setEnabled(false);
		ticket_component.setEnabled(false);
	}
	
	/**
	 * Called from UpdateTicketListener on both success and failure.
	 */
	private void enableFields() {
		editText_Title.setEnabled(true);
		editText_description.setEnabled(true);
		
		ticket_status.setEnabled(true);
		priority_spinner.setEnabled(true);
		assignee_spinner.setEnabled(true);
		ticket_component.setEnabled(true);
	}
	
	/**
	 * Builds the four spinners from mProject and then fills the text fields from the ticket. It
	 * needs all views looked up first. Android reports each spinner's initial selection to its
	 * listener once the spinner is laid out, which is how the edited* values get their starting
	 * values.
	 */
	public void DisplayInfo() {
		
		progressBar.setVisibility(View.GONE);

		linTitle.setVisibility(View.VISIBLE);
		linTitleDesc.setVisibility(View.VISIBLE);
		linSpinners.setVisibility(View.VISIBLE);
		
		mStatusStr = new ArrayList<String>();
		// Status names are capitalized for display only; the listener lowercases them again before
		// they are stored.
		for (int i = 0; i < mProject.getStatuses().size(); i++) {
			mStatusStr.add(UtilsData.capitalize(mProject.getStatuses().get(i).getName()));
		}
		ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mStatusStr);
		statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ticket_status.setAdapter(statusArrayAdapter);
		
		int statusPos = 0;			
		if (mTicketAllDetails != null) {
			for (int i = 0; i < mStatusStr.size(); i++ ){					
				// The match ignores case, so a ticket status of "accepted" selects "Accepted". If
				// several entries match, the last one wins; if none match, position 0 stays
				// selected.
				if (mTicketAllDetails.getStatus().toLowerCase().equals(mStatusStr.get(i).toLowerCase()))
					statusPos = i;
			}
		}
		ticket_status.setSelection(statusPos);	
		
		ticket_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				editedStatus = mStatusStr.get(position).toLowerCase();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		try {
			mPriorityStr = new ArrayList<String>();
			// Priorities 1 to 5 fill positions 0 to 4, so a ticket with priority 3 selects
			// position 2.
			for (int i = 1; i < 6; i++ ){
				mPriorityStr.add(Utils.getPriorityString(i));				
			}												
			ArrayAdapter<String> priorityArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPriorityStr);
			priorityArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			priority_spinner.setAdapter(priorityArrayAdapter);
			
			if (mTicketAllDetails != null) {
				priority_spinner.setSelection(mTicketAllDetails.getPriority() -1);				
			}
			
			priority_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
												
					// Turns the display string back into its number. The title background is
					// recoloured so it follows the chosen priority.
					editedPriority = Utils.getPriorityInt(mPriorityStr.get(position).toLowerCase());
					
					String colour = Utils.getPriorityColour(editedPriority);
					editText_Title.setBackgroundColor(Color.parseColor(colour));					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			mAssigneeStr = new ArrayList<String>();
			// -1 means no matching person was found
			int assigneeNum = -1;
			for (int i = 0; i < mProject.getPeople().size(); i++ ){
				String name;
				// The display name is the first and last name, or the username when the first name
				// is an empty string.
				if (!mProject.getPeople().get(i).getFirst_name().equals(""))
					name = mProject.getPeople().get(i).getFirst_name() + " " + mProject.getPeople().get(i).getLast_name();
				else
					name = mProject.getPeople().get(i).getUsername();
				
				mAssigneeStr.add(name);
			}
			// "none" is appended last, so positions 0 to n-1 match people indices. With 3 people,
			// positions 0 to 2 are people and 3 is "none".
			mAssigneeStr.add(Utils.getStringRes(this, R.string.none));
			ArrayAdapter<String> assigneeArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAssigneeStr);
			assigneeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			assignee_spinner.setAdapter(assigneeArrayAdapter);
			
			if (mTicketAllDetails != null) {

				for (int i = 0; i < mProject.getPeople().size(); i++ ){					
					if (mTicketAllDetails.getAssignee_id() == mProject.getPeople().get(i).getId()){
						assigneeNum = i;
						editedAssignee = mTicketAllDetails.getAssignee_id();
						break;
					}									
				}
			}
			// Covers both the case where no ticket was passed and an assignee id that is not among
			// the project's people: the "none" entry is selected and 0 is stored.
			if (assigneeNum == -1) {
				assigneeNum = mAssigneeStr.size() -1;
				editedAssignee = 0;
			}
			assignee_spinner.setSelection(assigneeNum);
			
			assignee_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					try {
						// Any position past the last person is the "none" entry and maps to
						// assignee id 0.
						if (position < mProject.getPeople().size()) {					
							editedAssignee = mProject.getPeople().get(position).getId();
						} else {
							editedAssignee = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mComponentsStr = new ArrayList<String>();
		
		// A project with null components gets a list holding only "none".
		if (mProject.getComponents() != null) {			
			for (int i = 0; i < mProject.getComponents().size(); i++ ){
				mComponentsStr.add(mProject.getComponents().get(i).getName());
			}
		}
		
		mComponentsStr.add(Utils.getStringRes(this, R.string.none));
		if (mComponentsStr != null) {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mComponentsStr);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ticket_component.setAdapter(spinnerArrayAdapter);
			
			// If no ticket was passed or its component is not found, the trailing "none" entry
			// stays selected.
			int componentNum = mComponentsStr.size() - 1;
			//Set the spinner to the correct pre-selected item
			if (mTicketAllDetails != null && mProject.getComponents() != null) {
				for (int i = 0; i < mProject.getComponents().size(); i++ ){					
					if (mTicketAllDetails.getComponent_id() == mProject.getComponents().get(i).getId()){
						componentNum = i;
						break;
					}					
				}
			}
			ticket_component.setSelection(componentNum);
						
			ticket_component.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// With no components the listener changes nothing, so currentSelectedComponent
					// stays null and 0 is posted.
					if (mProject.getComponents() != null && mProject.getComponents().size() != 0) {
						try {
							if (position < mProject.getComponents().size()) {					
								currentSelectedComponent = mProject.getComponents().get(position);
							} else {
								currentSelectedComponent = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// No ticket passed (the create case): the text fields stay empty.
		if (mTicketAllDetails == null)
			return;
		if (mTicketAllDetails.getSummary() != null){
			editText_Title.setText(mTicketAllDetails.getSummary());
		}

		// Colours the title to match the ticket's stored priority; later priority picks recolour
		// it through the priority listener.
		String colour = Utils.getPriorityColour(mTicketAllDetails.getPriority());
		editText_Title.setBackgroundColor(Color.parseColor(colour));

		editText_description.setText(mTicketAllDetails.getDescription());
	}	
	
	/**
	 * Builds a PUT with a Basic Authorization header and XML Accept and Content-type headers. The
	 * credential comes from authDetails[0] of the stored preferences. The status is lowercased
	 * again here, so a caller may pass any case.
	 */
	private void updateTicket(String status, int priority, int assignee, String desc, String summary, long component_id) {

		try {
			HttpPut putRequest = new HttpPut();
			
			String[] authDetails = UtilsPrefs.getAuthDetails(this);
			putRequest.addHeader("Authorization", "Basic " + authDetails[0]);
			putRequest.addHeader("Accept", "application/xml");
			putRequest.addHeader("Content-type", "application/xml");
			
			try {
				// User-entered text is escaped so it cannot break the XML body
				String xmlString = "<ticket><status>" + status.toLowerCase() 
						+ "</status><priority>" + priority 
						+ "</priority><assignee_id>" + assignee 
						+ "</assignee_id><component_id>" + component_id								
						+ "</component_id><summary>" + TextUtils.htmlEncode(summary)
						+ "</summary><description>" + TextUtils.htmlEncode(desc) 
						+ "</description></ticket>";
				// The body is encoded as UTF-8; if that encoding fails, the request goes out
				// without a body.
				putRequest.setEntity(new StringEntity(xmlString, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The subdomain comes from authDetails[1]. mTicketId stays 0 when no ticket was
			// passed in the intent.
			String theUrl = "https://" + authDetails[1] + ".unfuddle.com/api/v1/projects/" + mProjectID + "/tickets/" + mTicketId; 
			putRequest.setURI(new URI(theUrl) );
			
			
			//Send the request on a background task; the result goes to UpdateTicketListener
			new UpdateTicket(MainApplication.getAppContext(), putRequest, new UpdateTicketListener()).execute();
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the result string of the UpdateTicket task. Any result containing "200 OK" counts
	 * as success; any other text is appended to the server error message.
	 */
	public class UpdateTicketListener implements TicketPostInterface<String> {

		@Override
		public void onTaskComplete(String result) {
			
			if (result.contains("200 OK")) {
				makeToast(Constants.INFO, Utils.getStringRes(getApplicationContext(), R.string.edit_success));
				enableFields();
				// The screen closes only on success; on failure the user keeps the edited values
				// and can post again.
				finish();
			} else
			{
				makeToast(Constants.ERROR, Utils.getStringRes(getApplicationContext(), R.string.server_error) + " " + result);
				enableFields();
			}

			// Hidden after both outcomes.
			progressBar.setVisibility(View.GONE);

		}

	}

	/**
	 * Inflates the custom toast layout and picks the icon from the type. Types other than ERROR
	 * and INFO keep whatever image the layout defines. The toast is shown vertically centred and
	 * for the long duration.
	 */
	public void makeToast(String type, String message) {
		// Show a custom toast with an icon matching the message type
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		if (type.equals(Constants.ERROR))
			image.setImageResource(R.drawable.error);
		else if (type.equals(Constants.INFO))
			image.setImageResource(R.drawable.info);

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}	
	
	/**
	 * The action bar's up arrow behaves exactly like the back key and the clear button, so unsent
	 * edits are discarded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

}
