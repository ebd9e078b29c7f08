/*
 * Builds list rows for a project's recent activity feed, one row per Update in the stored list.
 * Each row is inflated fresh from the ticket layout, and the Update's type selects its title. A
 * placeholder type shows a centred bold-italic message with the title bar hidden. A milestone type
 * shows the milestone title on a grey background. Any other type shows a priority-coloured ticket
 * title that opens TicketActivity when tapped. Every row then appends its status changes and
 * comments, pairing entry i of each list, and reads the activity, project and list handed to the
 * constructor.
 */
package ie.bradaria.daesu.puddle.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.Update;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RecentGeneralActivityAdapter extends BaseAdapter {
	
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Only references are stored, so later changes to the caller's list show up in getCount and
	 * getView without any copy being refreshed.
	 */
	public RecentGeneralActivityAdapter(Activity _Activity, Project _Project, ArrayList<Update> _Updates, LayoutInflater _inflater) {
		mActivity = _Activity;
		mProject = _Project;
		mUpdates = _Updates;
		mInflater = _inflater;
	}
	
	Activity mActivity;
	Project mProject;
	ArrayList<Update> mUpdates;
    LayoutInflater mInflater;

	@Override
	public int getCount() {
		// A null list makes size() throw, and the empty catch turns that into a count of zero.
		int i = 0;
		try{
			i = mUpdates.size();
		} catch (Exception e) { }
		
		return i;
	}

	@Override
	public Object getItem(int arg0) {
		// Always null, so callers must index mUpdates by position to reach the data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids shift whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {			 
	        
	        //Inflate row
	        LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_activity_list_ticket, parent, false);
	        LinearLayout linTitle = (LinearLayout) row.findViewById(R.id.linTitle);
	        AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);
	        // Every call inflates a new row and ignores convertView, so the views added below
	        // never pile up from an earlier position. mUpdate is final so the click listener can
	        // capture it.
	        final Update mUpdate = mUpdates.get(position);
	        
	        // In the placeholder case the ticket title field carries the message to show, and no
	        // click listener is attached.
	        if(mUpdate.getType() == Constants.Empty) { 
	        	LinearLayout layoutTexts = (LinearLayout) row.findViewById(R.id.layoutTexts);
	        
		        TextView txtUpdates = new TextView(mActivity);
		        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		        llp.setMargins(0, 5, 0, 0);
		        
		        String str = mUpdate.getTicket_title();
		        txtUpdates.setText(str);
		        txtUpdates.setTypeface(null, Typeface.BOLD_ITALIC);
		        txtUpdates.setGravity(Gravity.CENTER);
		        txtUpdates.setLayoutParams(llp);
		        
		        // Hiding linTitle removes the whole title bar, so only the centred message remains
		        // above any status or comment lines.
		        linTitle.setVisibility(View.GONE);
		        layoutTexts.addView(txtUpdates);
		        
	        } else if (mUpdate.getType() == Constants.MileStone) { 
	        	// Milestone rows get no click listener, so tapping them does nothing.
	        	textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	        	textTitle.setBackgroundColor(mActivity.getResources().getColor(R.color.lightslategray));
	        	String titleTextStr = mUpdate.getMileStone().getTitle();
	        	textTitle.setText(titleTextStr);
	        } else {
	        
	        // Tapping opens the ticket screen for this update's id within the adapter's project.
	        row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					RecentGeneralActivityAdapter.this.ShowTicketActivity(mProject, mUpdate.getId());
					
				}
			});
	        
	        textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	        // The priority colour string goes through Color.parseColor, which throws
	        // IllegalArgumentException if the string is not a colour it recognises.
	        textTitle.setBackgroundColor(Color.parseColor(Utils.getPriorityColour(mUpdate.getPriority())));
	        String titleTextStr = "";
	        // Ids of zero or below show the title alone; otherwise the ticket number leads, e.g.
	        // number 42 gives "42 : Title", as on the ticket screen.
	        if(mUpdate.getId() > 0) {
	        	titleTextStr = mUpdate.getUnique_id() + " : " + mUpdate.getTicket_title();
	        } else {
	        	titleTextStr = mUpdate.getTicket_title(); 
	        }
	        textTitle.setText(titleTextStr);
	        
	        }
	        
	        // layoutTexts is looked up again because the earlier variable only exists inside the
	        // placeholder branch. Every row type, placeholders included, reaches the status and
	        // comment section.
	        LinearLayout layoutTexts = (LinearLayout) row.findViewById(R.id.layoutTexts);
	        // Either count stays zero when its list is null.
	        int numOfComments = 0;
	        int numOfStatusChanges = 0;
	        if(mUpdate.getComments() != null) {
	        	numOfComments = mUpdate.getComments().size();
	        }
	        if(mUpdate.getStatus_changes() != null) {
	        	numOfStatusChanges = mUpdate.getStatus_changes().size();
	        }
	        
	        // One entry per status change or comment, whichever list is longer
	        int size = numOfComments >= numOfStatusChanges ? numOfComments : numOfStatusChanges;
	        if(size > -1) {
	        TextView[] txtUpdates = new TextView[size];
	        TextView[] txtUpdatesPerson = new TextView[size];
	        
	        // Each pass adds a status line, then an author and comment if one exists at i, then a
	        // divider. For example, 2 comments and 3 status changes give 3 passes, and the third
	        // has a status line and divider but no comment.
	        for(int i=0; i<txtUpdates.length; i++) {
	        	LinearLayout lH = (LinearLayout) mInflater.inflate(R.layout.horizontal, parent, false);
	        	
	        	txtUpdates[i] = new TextView(mActivity);
	        	txtUpdatesPerson[i] = new TextView(mActivity);
	        	// If nothing is found at index i the status stays empty, yet an empty TextView is
	        	// still added.
	        	String status = "";
	        	LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        	llp.setMargins(0, 5, 0, 0);
	        	// Any exception in this block is swallowed, for example from a missing entry or a
	        	// date not in ISO form without millis, and the line keeps whatever status held at
	        	// that point.
	        	try{
	        		if(mUpdate.getStatus_changes().size() >= i) {
	        			if(mUpdate.getStatus_changes().get(i) != null && mUpdate.getStatus_changes().get(i).getStatus() != null) {
	        				status = mUpdate.getStatus_changes().get(i).getStatus();
	        				
	        				DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
	        				DateTime date = parser.parseDateTime(mUpdate.getStatus_changes().get(i).getCreated_at());
	        				
	        				// Hour and minute are read in the zone the parsed DateTime carries and
	        				// padded to two digits, so 9 and 5 give "09:05".
	        				java.util.Calendar cal = date.toCalendar(Locale.UK);
	        				int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
	        				int minute = cal.get(java.util.Calendar.MINUTE);	
	        				
	        				String time = String.format("%02d:%02d", hour, minute); 
	        			    
	        			    // The result is the status, the R.string.at text and the time,
	        			    // separated by spaces.
	        			    status = status + " " + Utils.getStringRes(mActivity, R.string.at) + " " + time;
	        			    
	        			}
	        		}	
	        	} catch (Exception e) {
	        	}
	        	
		        // Html.fromHtml lets status text carry simple markup.
		        txtUpdates[i].setText(Html.fromHtml(status));
		        txtUpdates[i].setTypeface(null, Typeface.BOLD_ITALIC);
		        txtUpdates[i].setLayoutParams(llp);
		        layoutTexts.addView(txtUpdates[i]);
		        // New views replace the ones just added, so the comment and author go into
		        // separate TextViews rather than overwriting the status line already in the
		        // layout.
		        txtUpdates[i] = new TextView(mActivity);
		        txtUpdatesPerson[i] = new TextView(mActivity);
		        if(mUpdate.getComments() != null && i < mUpdate.getComments().size()) {
			        String commentText = mUpdate.getComments().get(i).getComment(); 
			        // The author name is resolved from the comment's person id against the
			        // project's data.
			        String authorName = UtilsData.getAuthorName(mActivity, mProject, mUpdate.getComments().get(i).getPerson_id()); 
			        txtUpdates[i].setText(Html.fromHtml(commentText));
			        txtUpdatesPerson[i].setText(authorName);
			        txtUpdatesPerson[i].setTypeface(null, Typeface.BOLD);
			        
			        // Comments are cut to two lines, ending in an ellipsis.
			        txtUpdates[i].setMaxLines(2);
			        txtUpdates[i].setEllipsize(TextUtils.TruncateAt.END);
			        txtUpdates[i].setPadding(5, 5, 5, 5);
			        LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        clp.setMargins(0, 0, 0, 10);
			        txtUpdates[i].setLayoutParams(clp);
			        layoutTexts.addView(txtUpdatesPerson[i]);
			        layoutTexts.addView(txtUpdates[i]);
		        }
		        // A divider follows every pass, including passes that add only a status line.
		        layoutTexts.addView(lH);
	        }
	        }
	        return row;
	}
	
	/**
	 * The project parameter shadows the field, so the project passed in is the one sent.
	 * TicketActivity receives the id as a long under "ticket_number" and the project as a
	 * Parcelable under "project".
	 */
	public void ShowTicketActivity(Project mProject, long ticketId) {
		Intent i = new Intent(mActivity, TicketActivity.class);
		Bundle b = new Bundle();
		b.putLong("ticket_number", ticketId);
		b.putParcelable("project", mProject);
		i.putExtras(b);
		mActivity.startActivity(i);
	}

}
