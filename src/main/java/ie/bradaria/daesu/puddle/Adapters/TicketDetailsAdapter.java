/*
 * Builds one row per TicketAllDetails for a project's ticket list. A ticket whose type is Empty
 * becomes a centred message row with no title background and no status or priority line. Any other
 * ticket gets a "number : summary" title on a priority-coloured background, priority and status
 * text, and a bottom border coloured by status. Tapping such a row starts TicketActivity with the
 * ticket's id and the project.
 */
package ie.bradaria.daesu.puddle.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;

import java.util.ArrayList;

public class TicketDetailsAdapter extends BaseAdapter {

	Activity mActivity;
	Project mProject;
	ArrayList<TicketAllDetails> mTickets;
	LayoutInflater mInflater;
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Only references are stored, so later edits to the ticket list show on the next redraw.
	 */
	public TicketDetailsAdapter(Activity _Activity, Project _Project, ArrayList<TicketAllDetails> _Tickets, LayoutInflater _inflater) {
		mActivity = _Activity;
		mProject = _Project;
		mTickets = _Tickets;
		mInflater = _inflater;
	}

	@Override
	public int getCount() {

		// A null list gives zero after the stack trace is printed.
		int i = 0;
		try {
			i = mTickets.size();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return i;
	}

	@Override
	public Object getItem(int arg0) {
		// Always null; ticket data is reached through mTickets by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflate row
		LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_milestone_list_ticket, parent, false);

		AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);
		// Every call inflates a new row and ignores convertView. mTicket is final so the click
		// listener can capture it.
		final TicketAllDetails mTicket = mTickets.get(position);

		if (mTicket.getType() == Constants.Empty) {
			LinearLayout linTitle = (LinearLayout) row.findViewById(R.id.linTitle);
			LinearLayout linStatusPriority = (LinearLayout) row.findViewById(R.id.linStatusPriority);
			// Clearing the background and hiding the status/priority line leaves only the centred
			// summary text.
			linTitle.setBackground(null);
			linStatusPriority.setVisibility(View.GONE);

			textTitle.setText(mTicket.getSummary());
			textTitle.setGravity(Gravity.CENTER);

		} else {

			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					TicketDetailsAdapter.this.showTicketActivity(mTicket.getId());

				}
			});
			textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

			String priorityColour = Utils.getPriorityColour(mTicket.getPriority());

			// Color.parseColor throws IllegalArgumentException if the priority colour string is
			// not a colour it recognises.
			textTitle.setBackgroundColor(Color.parseColor(priorityColour));
			String titleTextStr = "";

			// For example, number 7 with summary "Crash" gives "7 : Crash".
			titleTextStr = mTicket.getNumber() + " : " + mTicket.getSummary();

			textTitle.setText(titleTextStr);

			// Priority and status text
			TextView txt_status = (TextView) row.findViewById(R.id.txt_status);
			TextView txt_priority = (TextView) row.findViewById(R.id.txt_priority);
			String priorityStr = Utils.getStringRes(mActivity, R.string.priority);
			String statusStr = Utils.getStringRes(mActivity, R.string.status);

			txt_priority.setText(priorityStr+" "+Utils.getPriorityString(mTicket.getPriority()));
			// Each label is a localized prefix followed by the value, with the status first letter
			// capitalized through UtilsData.
			txt_status.setText(statusStr+" "+UtilsData.capitalize(mTicket.getStatus()));
			
			// Bottom border colour
			View viewH = row.findViewById(R.id.viewH);
			// The status colour is looked up against the project, so the same status can take a
			// different colour in another project.
			String colourString = UtilsData.getTicketStatusColour(mActivity, mProject, mTicket.getStatus()); 
			viewH.setBackgroundColor(Color.parseColor(colourString));
			
		}

		return row;
	}

	/**
	 * The "ticket_number" extra carries getId(), not the getNumber() value shown in the title,
	 * alongside the project as a Parcelable.
	 */
	private void showTicketActivity(long ticketId) {

		Intent i = new Intent(mActivity, TicketActivity.class);
		Bundle b = new Bundle();
		b.putLong("ticket_number", ticketId);
		b.putParcelable("project", mProject);
		i.putExtras(b);
		mActivity.startActivity(i);

	}

}
