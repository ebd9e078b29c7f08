/*
 * Builds rows for a project's repository activity, one row per inner list of Update objects taken
 * from the stored outer list. Each row works on a reversed copy of its group. It takes the title
 * from that copy's first entry, the repository title, shown on a sea-green background. For every
 * commit in the copy it adds a bold "committed at HH:mm" line, the bold author name, the commit
 * message and a divider. The activity, project and outer list handed to the constructor are read
 * directly on every getView call.
 */
package ie.bradaria.daesu.puddle.Adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.Update;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class RecentRepoActivityAdapter extends BaseAdapter {
	
	Activity mActivity;
	Project mProject;
	ArrayList<ArrayList<Update>> mUpdates;
    LayoutInflater mInflater;
	private final String TAG = this.getClass().getSimpleName();
	
    /**
     * Only references are stored, so changes to the outer list appear on the next getCount or
     * getView.
     */
    public RecentRepoActivityAdapter(Activity _Activity, Project _Project, ArrayList<ArrayList<Update>> _Updates, LayoutInflater _inflater) {
		mActivity = _Activity;
		mProject = _Project;
		mUpdates = _Updates;
		mInflater = _inflater;
	}
    
	@Override
	public int getCount() {
		// A null outer list gives a count of zero through the swallowed exception.
		int i = 0;
		try{
			i = mUpdates.size();
		} catch (Exception e) { }
		
		return i;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			
	               
	        //Inflate row
	        LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_activity_list_ticket, parent, false);

	          // Each call inflates a new row and ignores convertView, so commit lines added below
	          // start from an empty layoutTexts.
	          AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);
	          // Reverse a copy so the stored list keeps its order across repeated getView calls
	          ArrayList<Update> mUpdatesList = new ArrayList<Update>(mUpdates.get(position));
	          Collections.reverse(mUpdatesList);
	          
	          textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	          textTitle.setBackgroundColor(mActivity.getResources().getColor(R.color.lightseagreen));
	          // After reversal, index 0 holds the last update of the stored group. An empty group
	          // makes get(0) throw IndexOutOfBoundsException.
	          textTitle.setText(mUpdatesList.get(0).getRepository_title());
	          
	          LinearLayout layoutTexts = (LinearLayout) row.findViewById(R.id.layoutTexts);
	          // One LayoutParams instance, full width and height with a 5-pixel top margin, is
	          // shared by all three TextViews in every pass.
	          LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		      llp.setMargins(0, 5, 0, 0);
		        
	        for(int i=0; i<mUpdatesList.size(); i++) {
	        	
	        	Update mUpdate = mUpdatesList.get(i);
		        TextView txtUpdates = new TextView(mActivity);
		        TextView authorTxt = new TextView(mActivity);
		        TextView statusTxt = new TextView(mActivity);
		        
		        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				// This parse has no try around it, so a null changeset or a committer date not in
				// ISO form without millis throws out of getView.
				DateTime date = parser.parseDateTime(mUpdate.getChangeset().getCommitter_date());
				
				java.util.Calendar cal = date.toCalendar(Locale.UK);
				int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
				int minute = cal.get(java.util.Calendar.MINUTE);	
				
				// Two-digit padding turns hour 14 and minute 3 into "14:03".
				String time = String.format("%02d:%02d", hour, minute); 
		        
		        // The status line joins R.string.committed, R.string.at and the time with spaces.
		        String status = Utils.getStringRes(mActivity, R.string.committed);
		        status = status + " " + Utils.getStringRes(mActivity, R.string.at) + " " + time;
		        statusTxt.setText(status);
		        
		        String author = mUpdate.getChangeset().getAuthor_name();
		        authorTxt.setText(author);
		        
		        String str = mUpdate.getChangeset().getMessage();
		        txtUpdates.setText(str);
		        
		    
		        statusTxt.setTypeface(null, Typeface.BOLD);
		        statusTxt.setGravity(Gravity.LEFT);
		        statusTxt.setLayoutParams(llp);
		        
		        authorTxt.setTypeface(null, Typeface.BOLD);
		        authorTxt.setGravity(Gravity.LEFT);
		        authorTxt.setLayoutParams(llp);
		        
		        txtUpdates.setTypeface(null, Typeface.NORMAL);
		        txtUpdates.setGravity(Gravity.LEFT);
		        txtUpdates.setLayoutParams(llp);
		     
		        // The order in each pass is status, author, message, then a divider from the
		        // horizontal layout.
		        layoutTexts.addView(statusTxt);
		        layoutTexts.addView(authorTxt);
		        layoutTexts.addView(txtUpdates);
		        LinearLayout lH = (LinearLayout) mInflater.inflate(R.layout.horizontal, parent, false);
	        	layoutTexts.addView(lH);
	        }
	        
	        return row;
	            
	}


}
