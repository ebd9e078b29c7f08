/*
 * Shows a project's tickets as a list filtered by two spinners, one for the assignee and one for
 * the status. The first tickets come from the project passed in the arguments, and a swipe refresh
 * reloads the list from the server through GetTicket. The unfiltered tickets are kept in
 * mTicketsResult and the filtered rows in mTickets. Each spinner selection and each finished fetch
 * runs both filters again, then attaches a new TicketDetailsAdapter that reads mTickets. When
 * filtering leaves nothing, a placeholder ticket of type Constants.Empty is added so the list
 * shows one "no tickets" row.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.interfaces.TicketInterface;
import ie.bradaria.daesu.puddle.threads.GetTicket;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public class ProjectTicketFragment extends Fragment {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Assignee spinner labels, in the same order as the project's people, with one extra "none"
	 * label at the end.
	 */
	ArrayList<String> mAssigneeStr;
	ArrayList<String> mStatusStr;
	LayoutInflater mInflater;
	private ListView mListView;
	private ListAdapter mAdapter;
	/**
	 * Rows the adapter draws: the filtered tickets, or a single placeholder row.
	 */
	private ArrayList<TicketAllDetails> mTickets;
	/**
	 * Unfiltered tickets; each filter pass starts again from this list.
	 */
	private ArrayList<TicketAllDetails> mTicketsResult;
	Spinner assignee_spinner;
	Spinner ticket_status;
	Project mProject;
	/**
	 * Status label used for filtering; stays empty until a spinner handler sets it.
	 */
	String currentStatus = "";
	/**
	 * Id of the selected person; 0 when the trailing "none" entry is selected.
	 */
	int currentAssignee;
	ProgressBar progressBar;

	SwipeRefreshLayout swipeLayout;

	// newInstance constructor for creating fragment with arguments
	public static ProjectTicketFragment newInstance(Bundle args) {
		ProjectTicketFragment fragmentFirst = new ProjectTicketFragment();
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a running fetch so its listener does not update this fragment's views after they
		// are gone.
		if (mGetTicket != null)
			mGetTicket.cancel(true);
	}

	GetTicket mGetTicket;
	
	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.project_ticket_list, container,
				false);

		// Requires a "project" parcelable in the arguments, as set by newInstance; every later
		// step reads mProject.
		mProject = getArguments().getParcelable("project");
		mInflater = inflater;
		mListView = (ListView) view.findViewById(R.id.list);
		assignee_spinner = (Spinner) view.findViewById(R.id.assignee_spinner);
		ticket_status = (Spinner) view.findViewById(R.id.ticket_status);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);

		swipeLayout.setColorScheme(android.R.color.holo_blue_dark,
				android.R.color.holo_blue_light, android.R.color.holo_red_dark,
				android.R.color.holo_red_light);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				swipeLayout.setRefreshing(true);
				if (mProject != null)
					getTicketInfo(0);
			}
		});
		// Starts from the tickets the project already holds; these may be null, in which case the
		// status handler fetches them.
		mTicketsResult = mProject.getTickets();

		setUpSpinners();
		return view;
	}

	/**
	 * Fills both spinners and attaches their handlers. Each handler filters by assignee and by
	 * status, so a change to either spinner keeps the other spinner's choice.
	 */
	private void setUpSpinners() {
		mAssigneeStr = new ArrayList<String>();
		// -1 means the current user was not found among the people
		int assigneeNum = -1;
		if (mProject.getPeople() != null) {
			for (int i = 0; i < mProject.getPeople().size(); i++) {
				String name;
				// A person with an empty first name is shown by username instead of by full name.
				if (!mProject.getPeople().get(i).getFirst_name().equals("")) {
					name = mProject.getPeople().get(i).getFirst_name() + " "
							+ mProject.getPeople().get(i).getLast_name();
				} else {
					name = mProject.getPeople().get(i).getUsername();
				}
				if (mProject.getCurrentUser() != null)
					if (mProject.getCurrentUser().getId() == mProject
							.getPeople().get(i).getId())
						assigneeNum = i;
				mAssigneeStr.add(name);

			}
			// If the current user is not among the people, the selection falls back to the "none"
			// entry added next. For example, with 3 people the selection becomes index 3.
			if (assigneeNum == -1)
				assigneeNum = mProject.getPeople().size();
			mAssigneeStr.add(Utils.getStringRes(getActivity(), R.string.none));

			try {
				ArrayAdapter<String> assigneeArrayAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						mAssigneeStr);
				assigneeArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				assignee_spinner.setAdapter(assigneeArrayAdapter);

				// Preselects the current user so that the list first shows that user's tickets.
				assignee_spinner.setSelection(assigneeNum);
				assignee_spinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								mTickets = mTicketsResult;
								// Positions below the people count map to that person's id; the
								// last position is the "none" entry and maps to 0.
								if (position < mProject.getPeople().size()) {
									currentAssignee = mProject.getPeople()
											.get(position).getId();
								} else {
									currentAssignee = 0;
								}

								ArrayList<TicketAllDetails> temp = UtilsData
										.FilterItemsByAssignee(mTickets,
												currentAssignee);
								// Uses "All Active" while the status spinner has not yet set a
								// label.
								if (currentStatus.equals(""))
									currentStatus = "All Active";
								temp = UtilsData.FilterItems(temp, currentStatus);
								// A null result from the filters is left as is; the adapter then
								// counts it as 0 rows.
								if (temp != null && temp.size() < 1) {
									TicketAllDetails emptyTicket = new TicketAllDetails();
									emptyTicket.setType(Constants.Empty);
									emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
									temp.add(emptyTicket);
								}
								mTickets = temp;
								mAdapter = new TicketDetailsAdapter();
								mListView.setAdapter(mAdapter);

							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The first status entry is "all active", followed by each project status name,
		// capitalised.
		mStatusStr = new ArrayList<String>();
		mStatusStr.add(Utils.getStringRes(getActivity() , R.string.all_active));
		for (int i = 0; i < mProject.getStatuses().size(); i++) {
			mStatusStr.add(UtilsData.capitalize(mProject.getStatuses().get(i)
					.getName()));
		}
		try {
			ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					mStatusStr);
			statusArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ticket_status.setAdapter(statusArrayAdapter);

			ticket_status
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							currentStatus = mStatusStr.get(position);
							mTickets = mTicketsResult;

							// With no tickets loaded yet, the list is cleared and a full fetch
							// starts; the fetch listener applies the filters.
							if (mTicketsResult == null) {
								mTickets = null;
								mAdapter = new TicketDetailsAdapter();
								mListView.setAdapter(mAdapter);
								getTicketInfo(0);

							} else {

								// The status filter runs here before the assignee filter; the
								// assignee handler runs them in the other order.
								ArrayList<TicketAllDetails> temp = UtilsData
										.FilterItems(mTickets,
												mStatusStr.get(position));
								temp = UtilsData.FilterItemsByAssignee(temp,
										currentAssignee);
								if (temp != null && temp.size() < 1) {
									TicketAllDetails emptyTicket = new TicketAllDetails();
									emptyTicket.setType(Constants.Empty);
									emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
									temp.add(emptyTicket);
								}
								mTickets = temp;
								mAdapter = new TicketDetailsAdapter();
								mListView.setAdapter(mAdapter);
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds every row from mTickets at draw time, so a new adapter is attached whenever mTickets
	 * changes.
	 */
	class TicketDetailsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int size = 0;
			try {
				// A null mTickets throws here; the exception is caught and the list shows no rows.
				size = mTickets.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			LinearLayout row = (LinearLayout) mInflater.inflate(
					R.layout.project_milestone_list_ticket, parent, false);

			final AutoFitTextView textTitle = (AutoFitTextView) row
					.findViewById(R.id.txtTitle);

			final TicketAllDetails mTicket = mTickets.get(position);

			// The placeholder row hides the status and priority line, centres its message and gets
			// no click handler.
			if (mTicket.getType() == Constants.Empty) {

				LinearLayout linTitle = (LinearLayout) row
						.findViewById(R.id.linTitle);
				LinearLayout linStatusPriority = (LinearLayout) row
						.findViewById(R.id.linStatusPriority);
				linTitle.setBackground(null);
				linStatusPriority.setVisibility(View.GONE);
				textTitle.setText(mTicket.getSummary());
				textTitle.setGravity(Gravity.CENTER);
			} else {
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the ticket's id, not its number, although the extra key is
						// "ticket_number".
						long ticketId = mTicket.getId();
						showTicketActivity(ticketId);
					}
				});

				textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				String priorityColour = Utils.getPriorityColour(mTicket
						.getPriority());

				// The priority colour string goes to Color.parseColor, which throws
				// IllegalArgumentException if the string cannot be parsed.
				textTitle.setBackgroundColor(Color.parseColor(priorityColour));
				// The title is the number and the summary, for example "12 : Crash on login".
				String titleTextStr = mTicket.getNumber() + " : "
						+ mTicket.getSummary();
				textTitle.setText(titleTextStr);

				TextView txt_status = (TextView) row
						.findViewById(R.id.txt_status);
				TextView txt_priority = (TextView) row
						.findViewById(R.id.txt_priority);
				String priority = Utils.getStringRes(getActivity() ,  R.string.priority );
				String status = Utils.getStringRes(getActivity() ,  R.string.status );
				txt_priority.setText(priority + " " + 
						Utils.getPriorityString(mTicket.getPriority()));
				txt_status.setText(status + " "
						+ UtilsData.capitalize(mTicket.getStatus()));

				View viewH = row.findViewById(R.id.viewH);
				// The thin bar is coloured according to the ticket's status within this project.
				viewH.setBackgroundColor(Color.parseColor(UtilsData
						.getTicketStatusColour(getActivity(), mProject,
								mTicket.getStatus())));

			}
			return row;
		}
	}

	/**
	 * Starts an asynchronous GET and keeps the task so onDestroyView can cancel it. Index 0 of the
	 * stored auth details is the Basic credential, and index 1 is the account subdomain.
	 */
	private void getTicketInfo(int ticketNum) {
		// Sets the refresh indicator here as well, because the status spinner calls this method
		// without a swipe.
		swipeLayout.setRefreshing(true);
		try {
			HttpGet request = new HttpGet();
			String[] authDetails = UtilsPrefs
					.getAuthDetails(getActivity());
			request.addHeader("Authorization", "Basic " + authDetails[0]);
			request.addHeader("Accept", "application/json");

			String theUrl;
			if (ticketNum == 0) {
				theUrl = "https://" + authDetails[1]
						+ ".unfuddle.com/api/v1/projects/" + mProject.getId()
						+ "/tickets.json?limit=200";
			} else {
				theUrl = "https://" + authDetails[1]
						+ ".unfuddle.com/api/v1/projects/" + mProject.getId()
						+ "/tickets/by_number/" + ticketNum + ".json";
			}

			request.setURI(new URI(theUrl));

			mGetTicket = (GetTicket) new GetTicket(MainApplication.getAppContext(), request,
					new GetTicketListener()).execute();
		} catch (URISyntaxException e1) {
			// If the URL is malformed, no request is sent and the refresh indicator stays on.
			e1.printStackTrace();
		}
	}

	private void showTicketActivity(long ticketId) {
		Intent intent = new Intent(getActivity(), TicketActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("ticket_number", ticketId);
		bundle.putParcelable("project", mProject);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Receives the fetched tickets, stores them unfiltered, filters them with the current spinner
	 * choices and redraws the list.
	 */
	public class GetTicketListener implements
			TicketInterface<ArrayList<TicketAllDetails>> {

		@Override
		public void onTaskComplete(ArrayList<TicketAllDetails> result) {

			mTicketsResult = result;
			mTickets = mTicketsResult;

			// An empty result gets the placeholder row straight away, with no filtering.
			if (mTickets != null && mTickets.size() < 1) {
				TicketAllDetails emptyTicket = new TicketAllDetails();
				emptyTicket.setType(Constants.Empty);
				emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
				mTickets.add(emptyTicket);

			} else {

				// As in the spinners, currentAssignee 0 (the "none" entry) keeps the unassigned
				// tickets.
				ArrayList<TicketAllDetails> temp = UtilsData.FilterItemsByAssignee(mTickets,
						currentAssignee);
				temp = UtilsData.FilterItems(temp, currentStatus);
				if (temp != null && temp.size() < 1) {
					TicketAllDetails emptyTicket = new TicketAllDetails();
					emptyTicket.setType(Constants.Empty);
					emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
					temp.add(emptyTicket);

				}
				mTickets = temp;

			}

			mAdapter = new TicketDetailsAdapter();
			mListView.setAdapter(mAdapter);
			// Clears the indicator that was set when the fetch started.
			swipeLayout.setRefreshing(false);

		}

	}

}
