/*
 * Shows a project's tickets in a list that two spinners filter, one by component and one by
 * status. The tickets come first from the project passed in the arguments and, when that is null
 * or the user swipes to refresh, from an Unfuddle API request run by a GetTicket task whose
 * listener stores the result. The unfiltered tickets stay in mTicketsResult while mTickets holds
 * what the adapter shows, so each spinner change re-filters from that cache and installs a new
 * adapter. An empty filter result is replaced by a single placeholder ticket of type
 * Constants.Empty, which the adapter draws as a centred message instead of a clickable row.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments;

import android.app.Activity;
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

import ie.bradaria.daesu.puddle.DataModels.Projects.Components;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.Statuses;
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

public class ProjectComponentFragment extends Fragment {
	Project mProject;
	private ListAdapter mAdapter;
	private ListView mListView;
	LayoutInflater mInflater;
	GetTicket mGetTicket;
	Spinner component_spinner;
	Spinner ticket_status;
	ProgressBar progressBar;
	ArrayList<String> mComponentsStr;
	/**
	 * Id of the chosen component, or 0 when the trailing none entry is chosen or nothing has been
	 * chosen yet; the fetch listener skips component filtering at 0.
	 */
	long currentComponentID;
	ArrayList<String> mStatusStr;
	SwipeRefreshLayout swipeLayout;
	Components currentSelectedComponent;
	/**
	 * Tickets the adapter draws: a filtered view of mTicketsResult, possibly holding only the
	 * placeholder, or null while a fetch with no cache runs.
	 */
	private ArrayList<TicketAllDetails> mTickets;
	/**
	 * Unfiltered tickets, seeded from the project and replaced by each fetch result; every filter
	 * pass starts from this list.
	 */
	private ArrayList<TicketAllDetails> mTicketsResult;
	private final String TAG = getClass().getSimpleName();
	/**
	 * Label of the chosen status entry exactly as shown in the spinner, passed to
	 * UtilsData.FilterItems; empty until the status spinner reports a selection.
	 */
	String currentStatus = "";

	/**
	 * Callers must put the Project parcelable under the key project, which onCreateView reads.
	 */
	public static ProjectComponentFragment newInstance(Bundle b) {
		ProjectComponentFragment fragment = new ProjectComponentFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels an unfinished fetch so its listener stops updating views after they are gone.
		if (mGetTicket!=null){
			mGetTicket.cancel(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.project_component_tickets_list, container, false);

		mProject = getArguments().getParcelable("project");
		mInflater = inflater;

		mListView = (ListView) view.findViewById(R.id.list);
		component_spinner = (Spinner) view.findViewById(R.id.component_spinner);
		ticket_status = (Spinner) view.findViewById(R.id.ticket_status);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
		swipeLayout.setColorScheme(
				android.R.color.holo_blue_dark,
				android.R.color.holo_blue_light,
				android.R.color.holo_red_dark,
				android.R.color.holo_red_light);

		// A pull always refetches every ticket, even when a cached list exists.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeLayout.setRefreshing(true);
				if (mProject!=null) {
					getTicketInfo(0);
				}
			}
		});
		// A null here means the project arrived without tickets; the first spinner selection then
		// starts a fetch.
		mTicketsResult = mProject.getTickets();

		setUpSpinners();

		return view;
	}

	/**
	 * Builds both spinners from mProject and installs their selection listeners, which do all the
	 * filtering; it runs again after each fetch so the entries match mProject.
	 */
	private void setUpSpinners() {
		mComponentsStr = new ArrayList<String>();
		if (mProject.getComponents()!=null) {
			for(int i=0; i<mProject.getComponents().size(); i++){
				mComponentsStr.add(mProject.getComponents().get(i).getName());
			}
		}

		// The none entry comes after every component, so its position equals the component count;
		// for example with components A and B the list is A, B, none and position 2 takes the else
		// branch below.
		mComponentsStr.add(Utils.getStringRes(getActivity(), R.string.none));

		if (mComponentsStr.size()>0) {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mComponentsStr);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			try {
				component_spinner.setAdapter(spinnerArrayAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			component_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// With no components the list holds only none, and this listener does nothing.
					if (mProject.getComponents()!=null && mProject.getComponents().size()!=0) {
						if (position<mProject.getComponents().size()) {
							currentSelectedComponent = mProject.getComponents().get(position);

							currentComponentID = currentSelectedComponent.getId();
						} else {
							currentSelectedComponent = null;
							currentComponentID = 0;
						}

						// Without a cache the list is cleared and a fetch started; the fetch
						// listener applies the current filters when it completes.
						mTickets = mTicketsResult;
						if (mTicketsResult == null) {
							mTickets = null;
							mAdapter = new TicketDetailsAdapter();
							mListView.setAdapter(mAdapter);
							getTicketInfo(0);
						} else {
							// Filters by the current status first, then by the chosen component
							// id.
							ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, currentStatus);

							filteredList = UtilsData.FilterItemsByComponent(filteredList, currentComponentID);

							// An empty result becomes a single placeholder row so the list shows
							// the no tickets message rather than nothing.
							if (filteredList != null && filteredList.size()<1) {
								TicketAllDetails emptyTicket = new TicketAllDetails();
								emptyTicket.setType(Constants.Empty);
								emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
								filteredList.add(emptyTicket);
							}

							mTickets = filteredList;
							mAdapter = new TicketDetailsAdapter();
							mListView.setAdapter(mAdapter);
						}
					}
				}


				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
		}

		mStatusStr = new ArrayList<String>();
		// Position 0 is the all active label and each later position i holds the project's status
		// i-1 as capitalised by UtilsData.capitalize; that displayed text is what the status
		// filter compares against.
		mStatusStr.add(Utils.getStringRes(getActivity(), R.string.all_active));

		for(int i=0; i<mProject.getStatuses().size(); i++){
			mStatusStr.add(UtilsData.capitalize(mProject.getStatuses().get(i).getName()));
		}

		try {
			ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mStatusStr);
			statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ticket_status.setAdapter(statusArrayAdapter);
			ticket_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					currentStatus = mStatusStr.get(position);
					mTickets = mTicketsResult;

					if (mTicketsResult == null) {
						mTickets = null;
						mAdapter = new TicketDetailsAdapter();
						mListView.setAdapter(mAdapter);
						getTicketInfo(0);
					} else {
						ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, mStatusStr.get(position));

						// Unlike the component listener, this one applies the component filter
						// only when a component with a positive id is chosen.
						if (currentSelectedComponent!=null&&currentSelectedComponent.getId()>0) {
							filteredList = UtilsData.FilterItemsByComponent(filteredList, currentSelectedComponent.getId());
						}

						if (filteredList != null && filteredList.size()<1) {
							TicketAllDetails emptyTicket = new TicketAllDetails();
							emptyTicket.setType(Constants.Empty);
							emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
							filteredList.add(emptyTicket);
						}

						mTickets = filteredList;
						mAdapter = new TicketDetailsAdapter();
						mListView.setAdapter(mAdapter);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Unfuddle API request for all tickets of the project (ticketNum 0) or a single ticket by number
	private void getTicketInfo(int ticketNum) {
		swipeLayout.setRefreshing(true);
		// Both spinners fetch when no tickets are cached; the earlier fetch is cancelled so that
		// only the one that onDestroyView can cancel is left.
		if (mGetTicket!=null) {
			mGetTicket.cancel(true);
		}
		try {
			HttpGet request=new HttpGet();
			// creds[0] is sent as the Basic credential and creds[1] is used as the account
			// subdomain in the URL.
			String[] creds = UtilsPrefs.getAuthDetails(getActivity());
			request.addHeader("Authorization", "Basic " + creds[0]);
			request.addHeader("Accept", "application/json");
			String theUrl="";

			// ticketNum 0 requests the project's ticket list, capped at 200 by the limit
			// parameter; any other value requests that single ticket by its number.
			if (ticketNum == 0){
				theUrl="https://"+creds[1]+".unfuddle.com/api/v1/projects/"+mProject.getId()+"/tickets.json?limit=200";
			} else {
				theUrl = "https://"+creds[1]+".unfuddle.com/api/v1/projects/"+mProject.getId()+"/tickets/by_number/"+ticketNum+".json";
			}

			request.setURI(new URI(theUrl));
			// The task is kept in mGetTicket so a later fetch or onDestroyView can cancel it.
			mGetTicket = (new GetTicket(MainApplication.getAppContext(), request, new GetTicketListener()));
			mGetTicket.execute();
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String id);
	}

	// When getTicket task is finished
	public class GetTicketListener implements TicketInterface<ArrayList<TicketAllDetails>> {
		@Override
		public void onTaskComplete(ArrayList<TicketAllDetails> result) {
			// The raw result replaces the cache so later spinner changes filter the fresh list.
			mTicketsResult = result;
			mTickets = mTicketsResult;

			if (mTickets != null && mTickets.size()<1) {
				TicketAllDetails emptyTicket = new TicketAllDetails();
				emptyTicket.setType(Constants.Empty);
				emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
				mTickets.add(emptyTicket);
			} else {
				ArrayList<TicketAllDetails> filteredList = mTicketsResult;
				// Here the component filter runs before the status filter, and only for a non-zero
				// id.
				if (currentComponentID!=0) {
					filteredList = UtilsData.FilterItemsByComponent(mTickets, currentComponentID);
				}

				filteredList = UtilsData.FilterItems(filteredList, currentStatus);

				if (filteredList != null && filteredList.size()<1) {
					TicketAllDetails emptyTicket = new TicketAllDetails();
					emptyTicket.setType(Constants.Empty);
					emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
					filteredList.add(emptyTicket);
				}

				mTickets = filteredList;
			}

			mAdapter = new TicketDetailsAdapter();
			mListView.setAdapter(mAdapter);
			swipeLayout.setRefreshing(false);

			// Rebuilds both spinners from mProject after every fetch, keeping the chosen entries.
			int component = component_spinner.getSelectedItemPosition();
			int status = ticket_status.getSelectedItemPosition();
			// setUpSpinners installs new adapters, so the positions saved above are reapplied
			// afterwards.
			setUpSpinners();
			component_spinner.setSelection(component);
			ticket_status.setSelection(status);
		}
	}







	// ticket details adapter for listview
	class TicketDetailsAdapter extends BaseAdapter {

		/**
		 * When mTickets is null the size call throws, is caught and leaves 0, giving an empty list
		 * while a fetch is pending.
		 */
		@Override
		public int getCount() {
			int size = 0;

			try {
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

			LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_milestone_list_ticket, parent, false);

			AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);

			final TicketAllDetails mTicket = mTickets.get(position);

			// Placeholder rows hide the status and priority strip, drop the title background and
			// get no click listener, so tapping the message does nothing.
			if (mTicket.getType()==Constants.Empty) {
				LinearLayout linTitle = (LinearLayout) row.findViewById(R.id.linTitle);
				LinearLayout linStatusPriority = (LinearLayout) row.findViewById(R.id.linStatusPriority);
				linTitle.setBackground(null);
				linStatusPriority.setVisibility(View.GONE);

				textTitle.setText(mTicket.getSummary());
				textTitle.setGravity(Gravity.CENTER);
			} else {
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showTicketActivity(mTicket.getId());

					}
				});

				textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				// The priority maps to a colour string that Color.parseColor turns into the title
				// background.
				String priorityColour = Utils.getPriorityColour(mTicket.getPriority());
				textTitle.setBackgroundColor(Color.parseColor(priorityColour));
				textTitle.setText(mTicket.getNumber()+" : "+mTicket.getSummary());

				TextView txt_status = (TextView) row.findViewById(R.id.txt_status);
				TextView txt_priority = (TextView) row.findViewById(R.id.txt_priority);

				String priorityStr = Utils.getStringRes(getActivity(), R.string.priority);
				String statusStr = Utils.getStringRes(getActivity(), R.string.status);

				txt_priority.setText(priorityStr + " " + Utils.getPriorityString(mTicket.getPriority()));
				txt_status.setText(statusStr + " " + UtilsData.capitalize(mTicket.getStatus()));

				View viewH = row.findViewById(R.id.viewH);

				// The status strip colour is looked up from the project's statuses for this
				// ticket's status name.
				viewH.setBackgroundColor(Color.parseColor(UtilsData.getTicketStatusColour(getActivity(), mProject, mTicket.getStatus())));

			}
			return row;
		}
	}

	// Show ticket info activity
	private void showTicketActivity(long ticketId){
		// TicketActivity receives the ticket's id under the key ticket_number together with the
		// whole project.
		Intent i = new Intent(getActivity(), TicketActivity.class);

		Bundle b =new Bundle();
		b.putLong("ticket_number", ticketId);
		b.putParcelable("project", mProject);
		i.putExtras(b);

		startActivity(i);
	}
}
