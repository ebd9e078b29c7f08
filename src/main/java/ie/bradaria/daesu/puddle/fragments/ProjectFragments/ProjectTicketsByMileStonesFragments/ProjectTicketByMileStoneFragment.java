/*
 * Shows one milestone's tickets in a list that two spinners filter, one by assignee and one by
 * status. onCreateView reads the project and milestone from the arguments, keeps the milestone's
 * tickets as the unfiltered set mTicketsResult, and builds both spinners. Each spinner listener
 * stores its choice in currentAssignee or currentStatus and filters mTicketsResult again by both,
 * so the two choices combine. A pull to refresh calls getMileStoneInfo, whose GetMileStoneListener
 * replaces mTicketsResult and applies the same two filters. When filtering gives an empty list,
 * one placeholder ticket of type Constants.Empty carries the no-tickets message.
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
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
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

public class ProjectTicketByMileStoneFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    MileStone mMileStone;
    GetMileStone mGetMileStone;
    Project mProject;
    /**
     * Copied from mMileStone in onCreateView and used to build the refresh URL.
     */
    long mileStoneID;
    /**
     * Person id the list is filtered by; the assignee listener sets 0 for the trailing "none"
     * entry.
     */
    int currentAssignee;
    /**
     * Label of the chosen status; it stays empty until a spinner listener sets it, and the
     * assignee listener replaces empty with "All Active".
     */
    String currentStatus = "";
    ArrayList<String> mAssigneeStr;
    ArrayList<String> mStatusStr;
    Activity mActivity;
    ProgressBar progressBar;
    Spinner assignee_spinner;
    Spinner ticket_status;
    SwipeRefreshLayout swipeLayout;
    LayoutInflater mInflater;
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * The list the adapter currently shows, rebuilt on every filter change.
     */
    private ArrayList<TicketAllDetails> mTickets;
    /**
     * Unfiltered tickets of the milestone; every filter pass starts again from this list, so one
     * choice does not narrow the result of the previous one.
     */
    private ArrayList<TicketAllDetails> mTicketsResult;


    /**
     * The arguments must hold Parcelables under "project" and "milestone", because onCreateView
     * reads both and calls methods on the milestone at once.
     */
    public static ProjectTicketByMileStoneFragment newInstance(Bundle args) {
        ProjectTicketByMileStoneFragment fragment = new ProjectTicketByMileStoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_ticket_list, container, false);
        mActivity = getActivity();
        mProject = getArguments().getParcelable("project");
        mMileStone = getArguments().getParcelable("milestone");
        mileStoneID = mMileStone.getId();
        mInflater = inflater;
        mListView = (ListView) view.findViewById(R.id.list);
        assignee_spinner = (Spinner) view.findViewById(R.id.assignee_spinner);
        ticket_status = (Spinner) view.findViewById(R.id.ticket_status);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_dark,
                android.R.color.holo_red_light);
        // A pull to refresh reloads all of the milestone's tickets; the indicator goes off in
        // GetMileStoneListener, or in getMileStoneInfo when the URL cannot be built.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                getMileStoneInfo(Constants.ALL_TICKETS);
            }
        });
        // The first unfiltered set comes from the parceled milestone, so the list can show without
        // a network call.
        mTicketsResult = mMileStone.getTickets();
        setUpSpinners();
        return view;
    }

    /**
     * If the project has no people list, the assignee spinner gets no adapter; the status spinner
     * is set up either way.
     */
    private void setUpSpinners() {

        // -1 means the current user was not found among the project's people
        int assigneeNum = -1;

        // One label per person, in the same order as mProject.getPeople(), so a spinner position
        // maps straight back to a person.
        mAssigneeStr = new ArrayList<>();
        if (mProject.getPeople() != null) {
            for (int i = 0; i < mProject.getPeople().size(); i++) {
                String s;
                // Uses the full name when a first name is set, else the username.
                if (!mProject.getPeople().get(i).getFirst_name().equals("")) {
                    s = mProject.getPeople().get(i).getFirst_name()
                            + " " + mProject.getPeople().get(i).getLast_name();
                } else {
                    s = mProject.getPeople().get(i).getUsername();
                }

                // Marks the current user's index for preselection; if several people share that
                // id, the last one wins.
                if ((mProject.getCurrentUser() != null) && (mProject.getCurrentUser().getId() == mProject.getPeople().get(i).getId()))
                    assigneeNum = i;
                mAssigneeStr.add(s);
            }

            // Fall back to the trailing "none" entry
            if (assigneeNum == -1)
                assigneeNum = mProject.getPeople().size();

            // The "none" entry is appended after the people, so its index is people.size().
            mAssigneeStr.add(Utils.getStringRes(getActivity(), R.string.none));
            try {

                ArrayAdapter<String> assigneeArrayAdapter = new ArrayAdapter<>(
                        getActivity(), android.R.layout.simple_spinner_item, mAssigneeStr);
                assigneeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                assignee_spinner.setAdapter(assigneeArrayAdapter);
                // Example: with three people and the current user second, position 1 is selected;
                // with no match, position 3 ("none") is selected.
                assignee_spinner.setSelection(assigneeNum);
                assignee_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Positions below people.size() map to that person's id and the trailing
                        // "none" position maps to 0; with three people, positions 0 to 2 give ids
                        // and 3 gives 0.
                        mTickets = mTicketsResult;
                        if (position < mProject.getPeople().size())
                            currentAssignee = mProject.getPeople().get(position).getId();
                        else
                            currentAssignee = 0;

                        // Filters by assignee first, then by the status last chosen, so both
                        // spinners' choices apply.
                        ArrayList<TicketAllDetails> ticketsFilteredByAssignee = UtilsData.FilterItemsByAssignee(mTickets,
                                currentAssignee);

                        if (currentStatus.equals("")) {
                            currentStatus = "All Active";
                        }

                        ticketsFilteredByAssignee =
                                UtilsData.FilterItems(ticketsFilteredByAssignee,
                                        currentStatus);

                        // An empty result gets a single placeholder row with the no-tickets text
                        // instead of leaving the list blank.
                        if (ticketsFilteredByAssignee != null)
                            if (ticketsFilteredByAssignee.size() < 1) {
                                TicketAllDetails ticket = new TicketAllDetails();
                                ticket.setType(Constants.Empty);
                                ticket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                                ticketsFilteredByAssignee.add(ticket);
                            }

                        mTickets = ticketsFilteredByAssignee;

                        // A new adapter is built on every change rather than updating the old one.
                        mAdapter = new TicketDetailsAdapter(mActivity,
                                mProject, mTickets, mActivity.getLayoutInflater());
                        mListView.setAdapter(mAdapter);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Position 0 holds the all-active label and position i+1 holds the capitalized name of
        // status i.
        mStatusStr = new ArrayList<>();
        mStatusStr.add(Utils.getStringRes(getActivity(), R.string.all_active));
        for (int i = 0; i < mProject.getStatuses().size(); i++) {
            mStatusStr.add(UtilsData.capitalize(mProject.getStatuses().get(i).getName()));
        }

        try {
            ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_spinner_item, mStatusStr);
            statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ticket_status.setAdapter(statusArrayAdapter);
            ticket_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                    // The displayed label itself is stored and passed to FilterItems, so filtering
                    // matches on the shown text.
                    currentStatus = mStatusStr.get(i);
                    mTickets = mTicketsResult;
                    if (mTicketsResult != null) {
                        ArrayList<TicketAllDetails> mTicketsFilteredbyStatus = UtilsData.FilterItems(mTickets,
                                mStatusStr.get(i));
                        // Here the status filter runs first and the assignee filter second, the
                        // reverse of the order in the assignee listener.
                        mTicketsFilteredbyStatus = UtilsData.FilterItemsByAssignee(mTicketsFilteredbyStatus,
                                currentAssignee);

                        if (mTicketsFilteredbyStatus != null)
                            if (mTicketsFilteredbyStatus.size() < 1) {
                                TicketAllDetails ticket = new TicketAllDetails();
                                ticket.setType(Constants.Empty);
                                ticket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                                mTicketsFilteredbyStatus.add(ticket);
                            }

                        mTickets = mTicketsFilteredbyStatus;
                        mAdapter = new TicketDetailsAdapter(mActivity,
                                mProject, mTickets, mActivity.getLayoutInflater());
                        mListView.setAdapter(mAdapter);
                    } else {
                        // With no tickets at all, the adapter gets a null list and no placeholder
                        // row is added.
                        mTickets = null;
                        mAdapter = new TicketDetailsAdapter(mActivity,
                                mProject, mTickets, mActivity.getLayoutInflater());
                        mListView.setAdapter(mAdapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an authenticated GET for the milestone's tickets of the given type and runs
     * GetMileStone with a GetMileStoneListener for the result. The first stored credential becomes
     * the Basic authorization value and the second becomes the host's subdomain. Example: project
     * 5 and milestone 12 give the path /api/v1/projects/5/milestones/12/ followed by ticket_type.
     */
    public void getMileStoneInfo(String ticket_type) {
        try {
            HttpGet request = new HttpGet();
            //Get the stored auth details
            String[] creds = UtilsPrefs.getAuthDetails(MainApplication.getAppContext());

            //Set the auth headers
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId()
                    + "/milestones/" + mileStoneID + "/" + ticket_type;
            request.setURI(new URI(theUrl));

            mGetMileStone = (GetMileStone) new GetMileStone(MainApplication.getAppContext(),
                    request, new GetMileStoneListener()).execute();
        } catch (URISyntaxException ex) {
            // A malformed URL means no request runs, so the refresh indicator has to be stopped
            // here.
            swipeLayout.setRefreshing(false);
            ex.printStackTrace();
        }
    }

    /**
     * On completion it stops the refresh indicator, stores the fetched tickets on mMileStone and
     * in mTicketsResult, and shows them through the chosen status and assignee.
     */
    public class GetMileStoneListener implements MileStoneInterface<MileStone> {

        @Override
        public void onTaskComplete(MileStone result) {
            swipeLayout.setRefreshing(false);
            // The fetched tickets are written back onto mMileStone as well as mTicketsResult, so
            // later spinner changes filter the new set.
            mMileStone.setTickets(result.getTickets());
            mTicketsResult = mMileStone.getTickets();

            // Applies the stored status and assignee choices in the same order as the status
            // spinner.
            ArrayList<TicketAllDetails> filtered = UtilsData.FilterItems(mTicketsResult, currentStatus);
            filtered = UtilsData.FilterItemsByAssignee(filtered, currentAssignee);
            if (filtered.size() < 1) {
                TicketAllDetails ticket = new TicketAllDetails();
                ticket.setType(Constants.Empty);
                ticket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                filtered.add(ticket);
            }
            mTickets = filtered;
            mAdapter = new TicketDetailsAdapter(mActivity,
                    mProject, mTickets, mActivity.getLayoutInflater());
            mListView.setAdapter(mAdapter);
        }
    }
}
