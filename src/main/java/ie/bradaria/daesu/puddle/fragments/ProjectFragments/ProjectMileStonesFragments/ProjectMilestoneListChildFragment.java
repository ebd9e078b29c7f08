/*
 * Shows one tab of a project's milestones as a list that can be refreshed by swiping. onCreate
 * reads the project and a tab position from the arguments and narrows the project's milestones to
 * match that position. onCreateView binds MileStoneDetailsAdapter to the shared mMiles field. A
 * swipe starts GetProjectMileStones, and its listener replaces the project's milestones, filters
 * them again and rebuilds the adapter. The adapter reads mMiles and mInflater on every call, so
 * both must be set before rows are drawn, and tapping a row opens MileStoneActivity with the
 * project and that milestone.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectMileStonesFragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStonesList;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.MileStoneActivity;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.customviews.AutoFitTextView;
import ie.bradaria.daesu.puddle.interfaces.ProjectMileStonesInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectMileStones;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.TimeAgo;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;
import ie.bradaria.daesu.puddle.utils.UtilsTime;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ProjectMilestoneListChildFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Argument key for the tab position; positions 0, 1 and 2 pick the current, completed and
     * archived filters.
     */
    public static final String POSITION_KEY = "FragmentPositionKey";

    Project mProject;
    private int fragmentPos;
    /**
     * Kept from onCreateView because getView inflates every row with it; it is null until the view
     * has been made.
     */
    LayoutInflater mInflater;
    private ListAdapter mAdapter;
    private ListView mListView;
    MileStoneDetailsAdapter mMileStoneDetailsAdapter;
    /**
     * The milestones the adapter shows; onCreate and each refresh result replace it, and every
     * adapter method reads it directly.
     */
    ArrayList<MileStone> mMiles;
    private SwipeRefreshLayout swipeLayout;

    GetProjectMileStones mGetProjectMileStones;

    public static ProjectMilestoneListChildFragment newInstance(Bundle args) {
        ProjectMilestoneListChildFragment fragment = new ProjectMilestoneListChildFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "project" argument is required: getMileStones is called on it straight away, so a
        // missing project throws a NullPointerException here.
        mProject = getArguments().getParcelable("project");
        fragmentPos = getArguments().getInt(POSITION_KEY);

        mMiles = mProject.getMileStones();

        // Positions 0, 1 and 2 pass "current", "completed" and "archived" to
        // UtilsData.filterMileStones. Any other position, or a null or empty list, keeps mMiles as
        // it came from the project.
        if (mMiles != null && mMiles.size() > 0) {
            if (fragmentPos == 0) {
                mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "current");
            } else if (fragmentPos == 1) {
                mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "completed");
            } else if (fragmentPos == 2) {
                mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "archived");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_list_all_milestones, container, false);
        mInflater = inflater;
        mListView = (ListView) view.findViewById(R.id.list);

        // The adapter is bound even when mMiles is null or empty; getCount then reports 0 rows.
        mMileStoneDetailsAdapter = new MileStoneDetailsAdapter();
        mListView.setAdapter(mMileStoneDetailsAdapter);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);

        // Set a color scheme for the SwipeRefreshLayout
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_red_dark, android.R.color.holo_red_light);
        // A pull starts a network reload; the spinner is turned off in
        // GetProjectMileStonesListener.onTaskComplete once the result arrives.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                             @Override
                                             public void onRefresh() {
                                                 swipeLayout.setRefreshing(true);
                                                 getProjectMileStonesInfo();
                                             }
                                         }
        );

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Packs the project and the tapped milestone as parcelables under "project" and "milestone",
     * then starts MileStoneActivity with them.
     */
    private void showMileStoneActivity(MileStone m){
        Intent i = new Intent(getActivity(), MileStoneActivity.class);

        Bundle b = new Bundle();
        b.putParcelable("project", mProject);
        b.putParcelable("milestone", m);
        i.putExtras(b);

        startActivity(i);
    }

    /**
     * Builds a GET request for the project's milestones in JSON and runs it in
     * GetProjectMileStones with the application context; the result comes back through
     * GetProjectMileStonesListener. creds[0] is sent as the Basic credential and creds[1] becomes
     * the first label of the host name.
     */
    private void getProjectMileStonesInfo() {
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(getActivity());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/milestones.json";
            request.setURI(new URI(theUrl));

            mGetProjectMileStones = (GetProjectMileStones) new GetProjectMileStones(MainApplication.getAppContext(), request, new GetProjectMileStonesListener())
                    .execute();
        } catch (URISyntaxException e) {
            // A malformed URI, for example creds[1] holding characters that are illegal in a host,
            // only prints the stack trace and starts no task.
            e.printStackTrace();
        }
    }

    /**
     * Receives the reloaded milestones and updates both the shared project and this tab's list.
     */
    public class GetProjectMileStonesListener implements ProjectMileStonesInterface<MileStonesList> {

        @Override
        public void onTaskComplete(MileStonesList result) {

            // The list is reversed in place and then stored on the project, so a later tap passes
            // the refreshed list to MileStoneActivity along with the project.
            ArrayList<MileStone> miles = result.getMileStones();
            // Reverse the order of the milestones
            Collections.reverse(miles);
            mProject.setMileStones(miles);
            mMiles = mProject.getMileStones();

            // Applies the same position filter as onCreate, so the tab keeps showing only its kind
            // of milestone after a reload.
            if (mMiles.size() > 0) {
                if (fragmentPos == 0) {
                    mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "current");
                } else if (fragmentPos == 1) {
                    mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "completed");
                } else if (fragmentPos == 2) {
                    mMiles = UtilsData.filterMileStones(getActivity(), mMiles, "archived");
                }
            }

            // A new adapter is set instead of notifying the old one; in both cases getView reads
            // the replaced mMiles.
            mMileStoneDetailsAdapter = new MileStoneDetailsAdapter();
            mListView.setAdapter(mMileStoneDetailsAdapter);
            swipeLayout.setRefreshing(false);
        }
    }

    /*
    * ******************************************************************************************
    * Milestones Adapter
    * ******************************************************************************************
    */

    class MileStoneDetailsAdapter extends BaseAdapter {

        /**
         * Any exception while reading the size, such as mMiles still being null, gives 0 rows.
         */
        @Override
        public int getCount() {
            int i = 0;
            try {
                i = mMiles.size();
            } catch (Exception e) {
            }
            return i;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null for every position; getView takes the milestone from mMiles by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so each row
            // gets its own click listener bound to that position's milestone.
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.project_milestone_list_milestones, parent, false);
            AutoFitTextView textTitle = (AutoFitTextView) row.findViewById(R.id.txtTitle);
            final MileStone mMileStone = mMiles.get(position);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMileStoneActivity(mMileStone);
                }
            });

            textTitle.setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textTitle.setBackgroundColor(getResources().getColor(R.color.lightgrey));

            String titleTextStr = mMileStone.getTitle();
            textTitle.setText(titleTextStr);

            TextView txt_description = (TextView) row.findViewById(R.id.txt_description);

            // A null or empty description shows the empty_desc string instead.
            if (mMileStone.getDescription() != null && !mMileStone.getDescription().equals("")) {
                txt_description.setText(mMileStone.getDescription());
            } else {
                txt_description.setText(Utils.getStringRes(getActivity(), R.string.empty_desc));
            }

            TextView txtDueOn = (TextView) row.findViewById(R.id.txtDueOn);

            // Completed or archived milestones show when they were last updated. Open milestones
            // show their due status, or "ongoing" when they have no due date.
            if (mMileStone.isCompleted() || mMileStone.isArchived()) {
                // updated_at must be non-null and an ISO date-time without milliseconds. An empty
                // value leaves txtDueOn showing its layout text.
                if (!mMileStone.getUpdated_at().equals("")) {
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                    DateTime date = parser.parseDateTime(mMileStone.getUpdated_at());

                    Calendar dateCal = date.toCalendar(Locale.UK);

                    txtDueOn.setText(Utils.getStringRes(getActivity(), R.string.last_updated) + " " + UtilsTime.getEnglishDate(dateCal));
                }
            } else if (mMileStone.getDue_on() != null && !mMileStone.getDue_on().equals("")) {

                // due_on holds only a year-month-day date, so Joda parses it as midnight in the
                // default time zone.
                DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd");
                DateTime date = parser.parseDateTime(mMileStone.getDue_on());

                Calendar dateCal = date.toCalendar(Locale.UK);

                final Calendar nowTime = Calendar.getInstance();

                // A future due date under Constants.FIVE_DAYS away is shown as a relative time, a
                // date further out is shown in full, and one at or before now shows how long ago
                // it was due. For example, a due date 3 days ahead gives a gap of about
                // 259,200,000 ms, and it is shown relatively only if that is below FIVE_DAYS.
                if (dateCal.after(nowTime)) {
                    if ((dateCal.getTimeInMillis() - nowTime.getTimeInMillis()) < Constants.FIVE_DAYS) {
                        txtDueOn.setText(Utils.getStringRes(getActivity(), R.string.due_in) + " " +
                                TimeAgo.toRelativeFuture(dateCal.getTimeInMillis() - nowTime.getTimeInMillis()));
                    } else {
                        txtDueOn.setText(Utils.getStringRes(getActivity(), R.string.due_on) + " " + UtilsTime.getEnglishDate(dateCal));
                    }
                } else {
                    txtDueOn.setText(Utils.getStringRes(getActivity(), R.string.was_due) + " " +
                            TimeAgo.toRelative(nowTime.getTimeInMillis() - dateCal.getTimeInMillis()));
                    // Only overdue rows are painted red; since rows are never reused, the colour
                    // cannot carry over to other rows.
                    txtDueOn.setTextColor(getResources().getColor(R.color.red));
                }
            } else {
                txtDueOn.setText(Utils.getStringRes(getActivity(), R.string.ongoing));
            }
            return row;
        }
    }
}
