/*
 * Shows the tickets of one milestone in a list that the user narrows with two spinners, one for
 * ticket status and one for project component. onCreateView reads the project and milestone from
 * the arguments, takes the milestone's tickets as the unfiltered base list and builds both
 * spinners. Each spinner selection refilters that base list into a fresh adapter. When the base
 * list is null, or on a pull to refresh, getMileStoneInfo starts a GetMileStone task, and
 * GetMileStoneListener replaces the base list with the fetched tickets and applies the current
 * filters again. currentStatus and currentComponentID are the filter state shared by all three
 * paths.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketsByMileStonesFragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import ie.bradaria.daesu.puddle.Adapters.TicketDetailsAdapter;
import ie.bradaria.daesu.puddle.DataModels.Projects.Components;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.Statuses;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.MileStoneInterface;
import ie.bradaria.daesu.puddle.threads.GetMileStone;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public class ProjectComponentByMileStoneFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    Project mProject;

    MileStone mMileStone;
    /**
     * Copied from the milestone in onCreateView and used to build the fetch URL.
     */
    long mileStoneID;
    /**
     * Text of the selected status entry, passed to UtilsData.FilterItems; it stays empty until the
     * status spinner reports a selection.
     */
    String currentStatus = "";
    Components currentSelectedComponent;
    /**
     * Zero stands for the trailing none entry of the component spinner, or for no selection yet.
     */
    long currentComponentID;

    ProgressBar progressBar;

    Activity mActivity;
    LayoutInflater mInflater;

    /**
     * The list currently shown, after filtering and with a placeholder row when nothing matches.
     */
    private ArrayList<TicketAllDetails> mTickets;
    /**
     * Unfiltered tickets of the milestone. Each refilter starts from this list, so one filter's
     * output is never narrowed again by the next selection.
     */
    private ArrayList<TicketAllDetails> mTicketsResult;
    private ListView mListView;
    private ListAdapter mAdapter;

    Spinner component_spinner;
    Spinner ticket_status;

    ArrayList<String> mComponentsStr;
    ArrayList<String> mStatusStr;

    SwipeRefreshLayout swipeLayout;

    GetMileStone mGetMileStone;

    public ProjectComponentByMileStoneFragment() {}

    /**
     * The bundle must hold parcelables under project and milestone, which onCreateView reads;
     * without a milestone, the getId call there throws.
     */
    public static ProjectComponentByMileStoneFragment newInstance(Bundle args) {
        ProjectComponentByMileStoneFragment fragment = new ProjectComponentByMileStoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the running fetch here keeps its result from arriving after the views are
        // gone.
        if(mGetMileStone != null){ mGetMileStone.cancel(true); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.project_component_tickets_list, container, false);

        mProject = getArguments().getParcelable("project");
        mMileStone = getArguments().getParcelable("milestone");
        mileStoneID = mMileStone.getId();

        mActivity = getActivity();
        mInflater = inflater;

        mListView = (ListView) view.findViewById(R.id.list);
        component_spinner = (Spinner) view.findViewById(R.id.component_spinner);
        ticket_status = (Spinner) view.findViewById(R.id.ticket_status);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_dark,
                android.R.color.holo_red_light);
        // Pull to refresh shows the indicator and fetches all tickets; the indicator is cleared in
        // GetMileStoneListener, or in getMileStoneInfo when the URL cannot be built.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                getMileStoneInfo(Constants.ALL_TICKETS);
            }});

        // The milestone's own tickets seed the base list; if they are null, a spinner selection
        // fetches instead of filtering.
        mTicketsResult = mMileStone.getTickets();

        setUpSpinners();

        return view;
    }

    private void setUpSpinners(){

        // load up the components spinner
        mComponentsStr = new ArrayList<String>();
        if(mProject.getComponents() != null) {
            for (int i = 0; i < mProject.getComponents().size(); ++i) {
                mComponentsStr.add((mProject.getComponents().get(i)).getName()); //add the item
            }
        }
        //add none field
        mComponentsStr.add(Utils.getStringRes(getActivity(), R.string.none));
        if(mComponentsStr.size() > 0) {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mComponentsStr);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // A failure while setting the adapter is printed and ignored; the listener below is
            // still attached.
            try {
                component_spinner.setAdapter(spinnerArrayAdapter);
            }catch(Exception e){ e.printStackTrace(); }
            // Spinners report their initial selection after layout, so this can run without a user
            // touch.
            component_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With no components the listener does nothing. Positions past the real
                    // components map to none: with three components, position 3 is none and sets
                    // currentComponentID to 0.
                    if(mProject.getComponents() != null && mProject.getComponents().size() != 0) {
                        if (position < mProject.getComponents().size()) {
                            currentSelectedComponent = mProject.getComponents().get(position);
                            currentComponentID = currentSelectedComponent.getId();
                        } else {
                            currentSelectedComponent = null;
                            currentComponentID = 0;
                        }

                        mTickets = mTicketsResult;

                        // No tickets yet: show an empty adapter and fetch; GetMileStoneListener
                        // then filters the result with the selections stored here.
                        if (mTicketsResult == null) {
                            mTickets = null;
                            mAdapter = new TicketDetailsAdapter(mActivity, mProject, mTickets, mActivity.getLayoutInflater());
                            mListView.setAdapter(mAdapter);
                            getMileStoneInfo(Constants.ALL_TICKETS);
                        } else {
                            // Status filter first, then the component filter on its output.
                            ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, currentStatus);
                            filteredList = UtilsData.FilterItemsByComponent(filteredList, currentComponentID);
                            // A single placeholder ticket of type Constants.Empty with the
                            // no-tickets text makes the list show a message row instead of
                            // nothing.
                            if (filteredList != null && filteredList.size() < 1) {
                                TicketAllDetails emptyTicket = new TicketAllDetails();
                                emptyTicket.setType(Constants.Empty);
                                emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                                filteredList.add(emptyTicket);
                            }
                            mTickets = filteredList;
                            mAdapter = new TicketDetailsAdapter(mActivity, mProject, mTickets, mActivity.getLayoutInflater());
                            mListView.setAdapter(mAdapter);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        // set up the status spinner
        mStatusStr = new ArrayList<String>();
        // Position 0 is the all-active entry and the statuses follow with capitalized names, so
        // position i+1 is status i.
        mStatusStr.add(Utils.getStringRes(getActivity(), R.string.all_active));
        for (int i = 0; i < mProject.getStatuses().size(); ++i) {
            mStatusStr.add(UtilsData.capitalize((mProject.getStatuses().get(i)).getName())); //add the item
        }

        // An exception here is printed; if it comes before the listener is set, status selections
        // have no effect.
        try {
            ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mStatusStr);
            statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ticket_status.setAdapter(statusArrayAdapter);
            ticket_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The displayed text itself is the filter key, so FilterItems receives either
                    // the capitalized status name or the all-active string.
                    currentStatus = mStatusStr.get(position);

                    mTickets = mTicketsResult;

                    if(mTicketsResult == null) {
                        mTickets = null;
                        mAdapter = new TicketDetailsAdapter(mActivity, mProject, mTickets, mActivity.getLayoutInflater());
                        mListView.setAdapter(mAdapter);
                        getMileStoneInfo(Constants.ALL_TICKETS);
                    }
                    else {
                        ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, mStatusStr.get(position));
                        // Reuses the component already chosen, so a status change keeps the
                        // component filter.
                        filteredList = UtilsData.FilterItemsByComponent(filteredList, currentComponentID);
                        if(filteredList != null && filteredList.size() < 1){
                            TicketAllDetails emptyTicket = new TicketAllDetails();
                            emptyTicket.setType(Constants.Empty);
                            emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                            filteredList.add(emptyTicket);
                        }
                        mTickets = filteredList;
                        mAdapter = new TicketDetailsAdapter(mActivity, mProject, mTickets, mActivity.getLayoutInflater());
                        mListView.setAdapter(mAdapter);
                    }

                }
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }catch(Exception e){ e.printStackTrace(); }
    }

    public void getMileStoneInfo(String type) {
        // Both spinners fetch when the milestone has no tickets; the earlier fetch is cancelled so
        // that only the one that onDestroyView can cancel is left.
        if(mGetMileStone != null){ mGetMileStone.cancel(true); }
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(MainApplication.getAppContext());
            // creds[0] is sent as the Basic credential, and creds[1] becomes the account subdomain
            // of the host below.
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            // With subdomain team, project id 7 and milestone id 12, the path is
            // /api/v1/projects/7/milestones/12/ followed by type.
            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/milestones/" + mileStoneID + "/" + type;
            request.setURI(new URI(theUrl));

            // The task is kept so onDestroyView can cancel it.
            mGetMileStone = (GetMileStone) new GetMileStone(MainApplication.getAppContext(), request, new GetMileStoneListener()).execute();
        }catch(URISyntaxException e){ swipeLayout.setRefreshing(false); e.printStackTrace(); }
    }

    /**
     * Receives the milestone fetched by GetMileStone. It stores the tickets as the list both
     * spinners filter from and shows them through the chosen status and component.
     */
    public class GetMileStoneListener implements MileStoneInterface<MileStone> {
        @Override
        public void onTaskComplete(MileStone result) {
            // Stops the pull-to-refresh indicator whether the fetch came from a swipe or from a
            // spinner.
            swipeLayout.setRefreshing(false);
            //The get milestone thread has finished returning tickets, store them on the milestone
            mMileStone.setTickets(result.getTickets());
            // The base list now holds the fetched tickets, so later spinner changes filter them
            // without another fetch.
            mTicketsResult = mMileStone.getTickets();

            // Applies the filters chosen while the fetch ran, so a refresh keeps both selections.
            ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTicketsResult, currentStatus);
            filteredList = UtilsData.FilterItemsByComponent(filteredList, currentComponentID);
            // Adds the same placeholder row as the spinner paths when no ticket matches.
            if (filteredList.size() < 1) {
                TicketAllDetails emptyTicket = new TicketAllDetails();
                emptyTicket.setType(Constants.Empty);
                emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                filteredList.add(emptyTicket);
            }
            mTickets = filteredList;
            mAdapter = new TicketDetailsAdapter(mActivity, mProject, mTickets, mActivity.getLayoutInflater());
            mListView.setAdapter(mAdapter);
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
}
