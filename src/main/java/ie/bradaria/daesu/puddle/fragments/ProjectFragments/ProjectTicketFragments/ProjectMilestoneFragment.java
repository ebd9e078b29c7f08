/*
 * Shows the tickets of one milestone of a project, chosen with two spinners: one for the milestone
 * and one for the ticket status. The project comes in as a parcelable argument, and its milestones
 * and statuses fill the spinners. Picking a milestone starts a background GetMileStone request.
 * GetMileStoneListener stores the result, filters its tickets by the chosen status and gives the
 * list to MileStoneDetailsAdapter, which draws one row per ticket. The listeners and the adapter
 * share mTickets, mMileStone and refreshData, and the list shows whatever the last completed load
 * or local filter put into mTickets.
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

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.TicketActivity;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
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

public class ProjectMilestoneFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Holds only the most recently started load, because each call to getMileStoneInfo overwrites
     * it.
     */
    GetMileStone mGetMileStone;

    /**
     * Tickets the list shows. Each completed load and each local status filter replaces it, and
     * MileStoneDetailsAdapter reads it by position. It can hold a single placeholder of type
     * Constants.Empty in place of an empty result.
     */
    private ArrayList<TicketAllDetails> mTickets;

    Project mProject;
    /**
     * Milestone from the last completed load, holding the active or closed tickets it was fetched
     * with. It stays null until a load completes, and while it is null the status spinner does
     * nothing.
     */
    private MileStone mMileStone;
    /**
     * Shares indices with mMileStonesStr, so a milestone spinner position selects the matching
     * milestone here.
     */
    ArrayList<MileStone> mMiles;
    /**
     * Position 0 is the "all active" label, and position i+1 is the project's status i after
     * capitalize.
     */
    ArrayList<String> mStatusStr;
    ArrayList<String> mMileStonesStr;

    /**
     * True while the loaded tickets are closed ones, so choosing any other status must fetch
     * active tickets again instead of filtering locally.
     */
    boolean refreshData;

    Spinner milestone_spinner;
    Spinner ticket_status;

    /**
     * Milestone the user last picked, which swipe refresh reloads.
     */
    MileStone currentSelectedMileStone;
    ProgressBar progressBar;

    private SwipeRefreshLayout swipeLayout;

    LayoutInflater mInflater;
    private ListView mListView;
    private ListAdapter mAdapter;

    /**
     * args must hold the Project under the key "project", which onCreateView reads.
     */
    public static ProjectMilestoneFragment newInstance(Bundle args) {
        ProjectMilestoneFragment fragment = new ProjectMilestoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProjectMilestoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_milestone_list, container, false);

        // getArguments must be non-null here, which newInstance ensures. The project must be read
        // before setUpSpinners, which builds both spinners from it.
        mProject = this.getArguments().getParcelable("project");
        mInflater = inflater;
        mListView = (ListView) view.findViewById(R.id.list);
        milestone_spinner = (Spinner) view.findViewById(R.id.milestone_spinner);
        ticket_status = (Spinner) view.findViewById(R.id.ticket_status);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        setUpSpinners();

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_red_dark,
                android.R.color.holo_red_light);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always reloads active tickets and resets the status spinner to its
                // first entry, "all active". With no milestone selected there is nothing to load.
                swipeLayout.setRefreshing(true);
                if (currentSelectedMileStone != null) {
                    getMileStoneInfo(currentSelectedMileStone, Constants.Active_Tickets);
                    ticket_status.setSelection(0);
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This stops a pending milestone load once the fragment's views are gone. A load that
        // ends while the fragment is only paused still fills the list.
        if (mGetMileStone != null) {
            mGetMileStone.cancel(true);
        }
    }

    /**
     * Builds the spinner labels from the project and wires both spinners. If the milestone list is
     * null, nothing is set up and mStatusStr stays null. If it is empty, the milestone spinner
     * shows one disabled "no milestones" entry. For example, milestones A and B with statuses s1
     * and s2 give the labels [A, B] and [all active, capitalize(s1), capitalize(s2)].
     */
    private void setUpSpinners() {
        mMileStonesStr = new ArrayList<>();
        mMiles = mProject.getMileStones();

        if (mMiles != null) {

            if (mMiles.size() < 1) {
                mMileStonesStr.add(Utils.getStringRes(getActivity(), R.string.no_milestones));
                milestone_spinner.setEnabled(false);
            } else {
                milestone_spinner.setEnabled(true);
                for (int i = 0; i < mMiles.size(); i++) {
                    mMileStonesStr.add(mMiles.get(i).getTitle());
                }
            }
            mStatusStr = new ArrayList<>();
            mStatusStr.add(Utils.getStringRes(getActivity(), R.string.all_active));
            for (int i = 0; i < mProject.getStatuses().size(); i++) {
                mStatusStr.add(UtilsData.capitalize(mProject.getStatuses().get(i).getName()));
            }

            try {
                if (mMileStonesStr != null) {
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mMileStonesStr);
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    milestone_spinner.setAdapter(spinnerArrayAdapter);
                    milestone_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            // Handles the empty case, where position 0 is the "no milestones"
                            // label and has no matching milestone.
                            if (mMiles.size() != 0) {
                                currentSelectedMileStone = mMiles.get(position);
                                // Each newly picked milestone starts with its active tickets, and
                                // the status spinner goes back to "all active" to match what is
                                // loaded.
                                getMileStoneInfo(currentSelectedMileStone, Constants.Active_Tickets);
                                ticket_status.setSelection(0);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                if (mStatusStr != null) {
                    ArrayAdapter<String> statusArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mStatusStr);
                    statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    ticket_status.setAdapter(statusArrayAdapter);
                    ticket_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            // Before any load completes there are no tickets to filter, so a
                            // status choice is ignored.
                            if (mMileStone != null) {
                                // Only the exact, case-sensitive label "Closed" fetches closed
                                // tickets from the server. Every other label filters the loaded
                                // tickets locally.
                                if (mStatusStr.get(position).equals("Closed")) {
                                    // The milestone is taken from the milestone spinner's current
                                    // position, which indexes mMiles in step with the labels.
                                    getMileStoneInfo(mMiles.get(milestone_spinner.getSelectedItemPosition()), Constants.Closed_Tickets);
                                    refreshData = true;
                                } else {
                                    if (refreshData) {
                                        // Closed tickets were loaded last, so reload the active ones
                                        getMileStoneInfo(mMiles.get(milestone_spinner.getSelectedItemPosition()), Constants.Active_Tickets);
                                        refreshData = false;
                                    } else {
                                        // Starts from the loaded milestone's own ticket list
                                        // rather than the current mTickets, which may already be
                                        // filtered.
                                        mTickets = mMileStone.getTickets();

                                        // The chosen label, such as "all active" or a capitalized
                                        // status name, is passed to UtilsData.FilterItems.
                                        ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, mStatusStr.get(position));
                                        if (filteredList != null) {
                                            // An empty match gets one placeholder ticket of type
                                            // Constants.Empty, which the adapter draws as a
                                            // centred "no tickets" message.
                                            if (filteredList.size() < 1) {

                                                TicketAllDetails emptyTicket = new TicketAllDetails();
                                                emptyTicket.setType(Constants.Empty);
                                                emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                                                filteredList.add(emptyTicket);
                                            }
                                        }

                                        mTickets = filteredList;
                                        // A fresh adapter is set each time instead of notifying
                                        // the old one. It reads mTickets when the rows are drawn.
                                        mAdapter = new MileStoneDetailsAdapter();
                                        mListView.setAdapter(mAdapter);

                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while wiring the spinners is printed, and the fragment keeps
                // whatever was set up before it.
                e.printStackTrace();
            }
        }
    }

    /**
     * The field mMileStone is only set when a load completes, in GetMileStoneListener.
     */
    private void getMileStoneInfo(MileStone mileStone, String ticket_type) {

        // Starts an asynchronous fetch of one milestone's tickets. ticket_type becomes the last
        // path segment, so Constants.Active_Tickets or Constants.Closed_Tickets selects the
        // endpoint. The refresh indicator stays on until GetMileStoneListener stops it.
        swipeLayout.setRefreshing(true);
        try {
            HttpGet request = new HttpGet();
            String[] creds;

            // creds[0] is sent as the Basic credential, and creds[1] is the account subdomain of
            // the API host.
            creds = UtilsPrefs.getAuthDetails(getActivity());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            // Example: subdomain "acme", project id 5, milestone id 12 and type t give the path
            // /api/v1/projects/5/milestones/12/t on the acme host.
            final String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/milestones/" + mileStone.getId() + "/" + ticket_type;

            request.setURI(new URI(theUrl));
            // The handle is kept so that onDestroyView can cancel a load still in flight.
            mGetMileStone = (GetMileStone) new GetMileStone(MainApplication.getAppContext(), request, new GetMileStoneListener()).execute();
        } catch (URISyntaxException e) {
            // A malformed URL is printed, and no load starts.
            e.printStackTrace();
        }
    }

    /**
     * Receives the loaded milestone from GetMileStone and replaces the shown list. It reads
     * mStatusStr and ticket_status, so setUpSpinners must have run first.
     */
    public class GetMileStoneListener implements MileStoneInterface<MileStone> {
        @Override
        public void onTaskComplete(MileStone result) {

            // Kept so that later status choices can filter locally without another request.
            mMileStone = result;


            mTickets = mMileStone.getTickets();
            // A milestone with no tickets shows only the placeholder and skips filtering.
            if (mTickets != null && mTickets.size() < 1) {
                TicketAllDetails emptyTicket = new TicketAllDetails();
                emptyTicket.setType(Constants.Empty);
                emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                mTickets.add(emptyTicket);
            } else {
                // Filters by whatever status is selected when the load completes. That is "Closed"
                // after a closed-ticket load, or "all active" after a milestone change resets the
                // spinner.
                ArrayList<TicketAllDetails> filteredList = UtilsData.FilterItems(mTickets, mStatusStr.get(ticket_status.getSelectedItemPosition()));
                if (filteredList != null) {
                    if (filteredList.size() < 1) {

                        TicketAllDetails emptyTicket = new TicketAllDetails();
                        emptyTicket.setType(Constants.Empty);
                        emptyTicket.setSummary(Utils.getStringRes(getActivity(), R.string.no_tickets));
                        filteredList.add(emptyTicket);
                    }
                }

                mTickets = filteredList;
            }

            // A new adapter is made for each completion, and the list reads mTickets through it.
            mAdapter = new MileStoneDetailsAdapter();

            mListView.setAdapter(mAdapter);

            // Stops the indicator that getMileStoneInfo or the swipe gesture turned on.
            swipeLayout.setRefreshing(false);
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
        void onFragmentInteraction(String id);
    }

    /**
     * Opens the ticket screen with the project. The extra named "ticket_number" carries the
     * ticket's id from getId, not the number shown in the row title.
     */
    private void showTicketActivity(long ticketId) {

        Intent i = new Intent(getActivity(), TicketActivity.class);
        Bundle b = new Bundle();
        b.putLong("ticket_number", ticketId);
        b.putParcelable("project", mProject);
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * Draws one row per entry of mTickets and reads the field when drawing. The list changes when
     * mTickets gets a new value and a new adapter is set.
     */
    class MileStoneDetailsAdapter extends BaseAdapter {

        public int getCount() {
            int i = 0;
            // A null mTickets throws inside the try, and the count falls back to zero, so the list
            // is empty before the first load.
            try {
                i = mTickets.size();
            } catch (Exception e) {

            }
            return i;
        }

        public Object getItem(int position) {
            // Rows take their data straight from mTickets, so no item object is returned.
            return null;
        }

        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so no listener or
            // visibility from an earlier row carries over.
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_milestone_list_ticket, parent, false);
            AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);
            final TicketAllDetails mTicket = mTickets.get(position);

            // A placeholder row gets no click listener, no status or priority line and no title
            // background, only its centred summary text.
            if (mTicket.getType() == Constants.Empty) {
                LinearLayout linTitle = (LinearLayout) row.findViewById(R.id.linTitle);
                LinearLayout linStatusPriority = (LinearLayout) row.findViewById(R.id.linStatusPriority);
                linTitle.setBackground(null);
                linStatusPriority.setVisibility(View.GONE);
                textTitle.setText(mTicket.getSummary());
                textTitle.setGravity(Gravity.CENTER);
            } else {


                // Tapping a real ticket opens its details through showTicketActivity.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTicketActivity(mTicket.getId());
                    }
                });

                textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                String priorityColour = Utils.getPriorityColour(mTicket.getPriority());
                // Color.parseColor throws IllegalArgumentException when the string is not in a
                // form it accepts, such as #RRGGBB.
                textTitle.setBackgroundColor(Color.parseColor(priorityColour));
                // Example: ticket number 42 with the summary "Crash on login" gives the title "42
                // : Crash on login".
                String titleTextStr = mTicket.getNumber() + " : " + mTicket.getSummary();
                textTitle.setText(titleTextStr);

                TextView txt_status = (TextView) row.findViewById(R.id.txt_status);
                TextView txt_priority = (TextView) row.findViewById(R.id.txt_priority);

                String priorityStr = Utils.getStringRes(getActivity(), R.string.priority);
                String statusStr = Utils.getStringRes(getActivity(), R.string.status);

                txt_priority.setText(priorityStr + " " + Utils.getPriorityString(mTicket.getPriority()));
                txt_status.setText(statusStr + " " + UtilsData.capitalize(mTicket.getStatus()));

                View viewH = row.findViewById(R.id.viewH);
                // viewH is coloured according to the ticket's status within this project.
                viewH.setBackgroundColor(Color.parseColor(UtilsData.getTicketStatusColour(getActivity(), mProject, mTicket.getStatus())));
            }
            return row;
        }
    }
}
