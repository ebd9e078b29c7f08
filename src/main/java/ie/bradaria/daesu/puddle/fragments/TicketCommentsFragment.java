/*
 * Shows the comments of one ticket in a list and posts new comments to it. The project and ticket
 * id come from the arguments set by newInstance. The comments come from the static
 * TicketActivity.mTicketAllDetails, which RefreshDetails reads each time the fragment becomes
 * visible or refresh() is called. Posting builds an XML body and sends it in the background
 * through PostTicketComment, with the input controls disabled until PostTicketCommentListener asks
 * the TicketActivity to update the "ticket" and turns them back on. The host activity must
 * implement OnFragmentInteractionListener, and the listener casts it to TicketActivity.
 */
package ie.bradaria.daesu.puddle.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.CommentAllDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;
import ie.bradaria.daesu.puddle.threads.PostTicketComment;
import ie.bradaria.daesu.puddle.utils.TimeAgo;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TicketCommentsFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Set by RefreshDetails and null until then; the adapter's getCount turns null into zero rows.
	 */
	ArrayList<CommentAllDetails> mComments;
	ListView mListView;

	private ListAdapter listAdapter;
	LayoutInflater mInflater;

	String base64EncodeCreds;

	String domain;
	long mTicketId;
	int mProjectID;
	TicketAllDetails mTicketAllDetails;
	Project mProject;

	private OnFragmentInteractionListener mListener;

	// Post Ticket comment fields
	Button attachBtn, post_button, clear_button;
	EditText editText_comment;
	ProgressBar progressBar;



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can run before onCreateView has set mListView; RefreshDetails catches the exception
		// that follows and leaves the list as it is.
		if (isVisibleToUser) {
			// Do your refresh here
			RefreshDetails();
		}
	}

	/**
	 * The keys "project" and "ticket_number" must match the ones onCreateView reads back.
	 */
	public static TicketCommentsFragment newInstance(Project project,
			long ticketId) {
		TicketCommentsFragment fragment = new TicketCommentsFragment();
		Bundle args = new Bundle();
		args.putParcelable("project", project);
		args.putLong("ticket_number", ticketId);
		fragment.setArguments(args);
		return fragment;
	}

	public TicketCommentsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticket_comments,
				container, false);
		// The adapter's getView keeps this inflater to build its rows.
		mInflater = inflater;

		// This needs arguments from newInstance; without them b is null and this line throws.
		Bundle b = getArguments();
		mProject = b.getParcelable("project");
		mProjectID = mProject.getId();
		mTicketId = b.getLong("ticket_number");

		mListView = (ListView) view.findViewById(R.id.list);

		// Attach Clear Post Buttons
		editText_comment = (EditText) view
				.findViewById(R.id.editText_comment);
		post_button = (Button) view.findViewById(R.id.post_button);
		clear_button = (Button) view.findViewById(R.id.clear_button);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		// The text is read before the controls are disabled. They stay disabled until
		// PostTicketCommentListener.onTaskComplete runs, and the progress bar stays visible until
		// refresh() hides it.
		post_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String commentBody = editText_comment.getText().toString();
				postTicketComment(commentBody);
				clear_button.setEnabled(false);
				post_button.setEnabled(false);
				editText_comment.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);

			}
		});

		clear_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editText_comment.setText("");

			}
		});

		return view;
	}
	
	/**
	 * This is the counterpart of the post button: it reloads the list and hides the progress bar
	 * that the click showed.
	 */
	public void refresh() {
		RefreshDetails();
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * If the shared details or their comments are null, the current list is left alone; otherwise
	 * a new adapter is set over the shared comment list.
	 */
	private void RefreshDetails() {
		try {
			mTicketAllDetails = TicketActivity.mTicketAllDetails;
			if (mTicketAllDetails != null
					&& mTicketAllDetails.getComments() != null) {
				mComments = mTicketAllDetails.getComments();

				listAdapter = new TicketCommentsAdapter();
				mListView.setAdapter(listAdapter);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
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

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String data);
	}

	/**
	 * Each call to getView inflates a fresh row without reusing convertView, and getItem always
	 * returns null, so callers must rely on the position alone.
	 */
	class TicketCommentsAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentAllDetails mComment = mComments.get(position);

			final LinearLayout row = (LinearLayout) mInflater.inflate(
					R.layout.ticket_comment, parent, false);
			TextView txtComment = (TextView) row.findViewById(R.id.txtComment);
			TextView txtCreatedAt = (TextView) row
					.findViewById(R.id.txtCreatedAt);
			TextView txt_author = (TextView) row.findViewById(R.id.txt_author);

			txtComment.setText(mComment.getBody());

			String author = UtilsData.getAuthorName(getActivity(), mProject,
					mComment.getAuthor_id());

			txt_author.setText(author);

			// An empty timestamp leaves txtCreatedAt as the layout has it; any other value must be
			// ISO-8601 without milliseconds or parseDateTime throws.
			if (!mComment.getCreated_at().equals("")) {
				DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				DateTime date = parser.parseDateTime(mComment.getCreated_at());
				Calendar c = Calendar.getInstance();
				// The locale only affects calendar fields, not the instant, so the millisecond
				// difference below does not depend on it.
				Calendar dateFromComment = date.toCalendar(Locale.UK);
				// t is the age in milliseconds; for example, a comment created 90000 ms ago gives
				// t = 90000, which TimeAgo.toRelative renders as relative text.
				long t = c.getTimeInMillis()
						- dateFromComment.getTimeInMillis();

				txtCreatedAt.setText(TimeAgo.toRelative(t));
			}

			return row;

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// Stays 0 when mComments is null, so an adapter set before any data shows an empty
			// list.
			int i = 0;
			try {
				i = mComments.size();
			} catch (Exception ex) {

			}
			return i;
		}
	}

	// **************************** POST Comment to Unfuddle **************
	private void postTicketComment(String commentBody) {

		try {
			HttpPost request = new HttpPost();

			// creds[0] goes after "Basic " in the Authorization header, and creds[1] is the
			// account subdomain used in the URL.
			String[] creds = UtilsPrefs.getAuthDetails(getActivity());

			request.addHeader("Authorization", "Basic " + creds[0]);
			request.addHeader("Accept", "application/xml");
			request.addHeader("Content-type", "application/xml");

			// Escape the body so the XML stays well-formed
			String xmlComment = "<comment><body>"
					+ TextUtils.htmlEncode(commentBody) + "</body></comment>";

			// If UTF-8 encoding fails, the error is only printed and the request still goes out
			// without a body.
			try {
				request.setEntity(new StringEntity(xmlComment, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String theUrl = "https://" + creds[1]
					+ ".unfuddle.com/api/v1/projects/" + mProjectID
					+ "/tickets/" + mTicketId + "/comments.json";
			request.setURI(new URI(theUrl));

			// PostTicketComment executes the request and passes its outcome to
			// PostTicketCommentListener.
			new PostTicketComment(MainApplication.getAppContext(), request,
					new PostTicketCommentListener()).execute();

		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The result string is ignored. Completion re-enables the controls and empties the text box,
	 * but the progress bar stays visible until refresh().
	 */
	public class PostTicketCommentListener implements
			TicketPostInterface<String> {

		@Override
		public void onTaskComplete(String result) {
			// The post can finish after the fragment has left its activity.
			if (getActivity() != null) {
				((TicketActivity) getActivity())
						.updateTicketDetails("ticket");
			}

			clear_button.setEnabled(true);
			post_button.setEnabled(true);
			editText_comment.setEnabled(true);
			editText_comment.setText("");
		}

	}
}
