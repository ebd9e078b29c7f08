/*
 * Fetches one ticket's full details, comments included, from the Unfuddle API and fills the
 * description tab's views. onCreateView shows the progress bar and starts GetTicketDetails. The
 * listener stores the result both in this fragment and in the static
 * TicketActivity.mTicketAllDetails, reverses the comment order in place, asks the activity to
 * update the "comment" tab, and then calls DisplayInfo. TicketCommentsFragment reads that static,
 * so this fetch is what feeds the comments tab. refresh() repeats the fetch.
 */
package ie.bradaria.daesu.puddle.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.CommentAllDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.interfaces.TicketAllDetailsInterface;
import ie.bradaria.daesu.puddle.threads.GetTicketDetails;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

/**
 * A simple {@link Fragment} subclass. Activities that use this fragment must
 * implement the {@link TicketDescriptionFragment.OnFragmentInteractionListener}
 * interface to handle interaction events. Use the
 * {@link TicketDescriptionFragment#newInstance} factory method to create an
 * instance of this fragment.
 * 
 */
public class TicketDescriptionFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private final String TAG = this.getClass().getSimpleName();

	LayoutInflater mInflater;

	AutoFitTextView txtTitle;
	TextView txt_description, txt_priority, txt_status, txt_milestone,
			txt_component, txt_assigned, txt_author;

	Button edit_button;

	LinearLayout linEdit, linTitle, linTitleDesc, linTitleInfo;
	View viewH;

	/**
	 * Read from the arguments set by newInstance; both go into the request URL.
	 */
	long mTicketId;
	int mProjectID;
	ProgressBar progressBar;

	TicketAllDetails mTicketAllDetails;
	Project mProject;

	private OnFragmentInteractionListener mListener;

	public static TicketDescriptionFragment newInstance(Project project,
			long ticketId) {
		TicketDescriptionFragment fragment = new TicketDescriptionFragment();
		Bundle args = new Bundle();
		args.putParcelable("project", project);
		args.putLong("ticket_number", ticketId);
		fragment.setArguments(args);
		return fragment;
	}

	public TicketDescriptionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Starts a new fetch without showing the progress bar again; DisplayInfo repeats its view
	 * updates when the fetch returns.
	 */
	public void refresh() {
		getTicketDetailsInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ticket_fragment_description,
				container, false);
		mInflater = inflater;

		// Needs the "project" and "ticket_number" keys written by newInstance; without arguments,
		// b is null and this throws.
		Bundle b = getArguments();
		mProject = b.getParcelable("project");
		mProjectID = mProject.getId();
		mTicketId = b.getLong("ticket_number");

		txtTitle = (AutoFitTextView) view.findViewById(R.id.txtTitle);
		linTitle = (LinearLayout) view.findViewById(R.id.linTitle);
		linTitleDesc = (LinearLayout) view.findViewById(R.id.linTitleDesc);
		linTitleInfo = (LinearLayout) view.findViewById(R.id.linTitleInfo);
		txt_description = (TextView) view.findViewById(R.id.txt_description);
		txt_priority = (TextView) view.findViewById(R.id.txt_priority);
		txt_status = (TextView) view.findViewById(R.id.txt_status);
		txt_milestone = (TextView) view.findViewById(R.id.txt_milestone);
		txt_component = (TextView) view.findViewById(R.id.txt_component);
		txt_assigned = (TextView) view.findViewById(R.id.txt_assigned);
		txt_author = (TextView) view.findViewById(R.id.txt_author);
		viewH = view.findViewById(R.id.viewH);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// Visible until the first result reaches DisplayInfo, which hides it and reveals the
		// title, description and info sections.
		progressBar.setVisibility(View.VISIBLE);
		getTicketDetailsInfo();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (null != mListener) {
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String data);
	}

	/**
	 * Needs mTicketAllDetails to be set. The title is "number : summary" when the number is above
	 * zero, so number 42 with summary "Crash" gives "42 : Crash"; a number of zero or less shows
	 * the summary alone; a null summary leaves the title unchanged.
	 */
	public void DisplayInfo() {
		progressBar.setVisibility(View.GONE);
		linTitle.setVisibility(View.VISIBLE);
		linTitleDesc.setVisibility(View.VISIBLE);
		linTitleInfo.setVisibility(View.VISIBLE);

		txtTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		if (mTicketAllDetails.getSummary() != null) {
			if (mTicketAllDetails.getNumber() > 0) {
				txtTitle.setText(mTicketAllDetails.getNumber() + " : "
						+ mTicketAllDetails.getSummary());

			} else {
				txtTitle.setText(mTicketAllDetails.getSummary());

			}
		}
		txtTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		String colour = Utils.getPriorityColour(mTicketAllDetails.getPriority());
		// Color.parseColor throws IllegalArgumentException if the string from getPriorityColour is
		// not in a form it accepts.
		txtTitle.setBackgroundColor(Color.parseColor(colour));

		txt_description.setText(mTicketAllDetails.getDescription());
		txt_priority.setText(Utils.getPriorityString(mTicketAllDetails
				.getPriority()));
		txt_assigned.setText(UtilsData.getAuthorName(getActivity(), mProject,
				mTicketAllDetails.getAssignee_id()));
		txt_author.setText(UtilsData.getAuthorName(getActivity(), mProject,
				mTicketAllDetails.getReporter_id()));
		txt_status.setText(UtilsData.capitalize(mTicketAllDetails.getStatus()));
		txt_milestone.setText(UtilsData.getMileStoneName(getActivity(),
				mProject, mTicketAllDetails.getMilestone_id()));
		txt_component.setText(UtilsData.getComponentName(getActivity(),
				mProject, mTicketAllDetails.getComponent_id()));

		txt_priority.setTypeface(null, Typeface.BOLD);
		txt_assigned.setTypeface(null, Typeface.BOLD);
		txt_author.setTypeface(null, Typeface.BOLD);
		txt_status.setTypeface(null, Typeface.BOLD);
		txt_milestone.setTypeface(null, Typeface.BOLD);
		txt_component.setTypeface(null, Typeface.BOLD);

	}

	public void getTicketDetailsInfo() {

		try {
			HttpGet request = new HttpGet();

			String[] creds = UtilsPrefs.getAuthDetails(getActivity());

			request.addHeader("Authorization", "Basic " + creds[0]);
			request.addHeader("Accept", "application/json");


			String theUrl = "https://" + creds[1]
					+ ".unfuddle.com/api/v1/projects/" + mProjectID
					+ "/tickets/" + mTicketId
					+ ".json?comments=true&formatted=true";
			request.setURI(new URI(theUrl));

			new GetTicketDetails(MainApplication.getAppContext(), request,
					new GetTicketAllDetailsListener()).execute();

		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		}

	}

	// **************** Listener **********************
	public class GetTicketAllDetailsListener implements
			TicketAllDetailsInterface<TicketAllDetails> {

		@Override
		public void onTaskComplete(TicketAllDetails result) {
			mTicketAllDetails = result;
			// The static is written before updateTicketDetails("comment") is called, so the
			// comments fragment reads the new details when it refreshes.
			TicketActivity.mTicketAllDetails = mTicketAllDetails;
			ArrayList<CommentAllDetails> tmp = mTicketAllDetails.getComments();
			if (tmp != null) {
				// reverse works in place, so the list handed back to setComments is the same
				// object that getComments returned.
				tmp = reverse(tmp);
				TicketActivity.mTicketAllDetails.setComments(tmp);
			}
			
			// The fetch can finish after the fragment has left its activity, when getActivity()
			// returns null.
			if(getActivity()!=null){
			// Try To update Ticket Comments Fragment Too
			((TicketActivity) getActivity())
					.updateTicketDetails("comment");
			}
			DisplayInfo();
		}

	}

	/** Reverses an ArrayList */
	public ArrayList<CommentAllDetails> reverse(
			ArrayList<CommentAllDetails> list) {
		int j = list.size() - 1;
		for (int i = 0; i < j; i++)
			list.add(i, list.remove(j));
		return list;
	}
}
