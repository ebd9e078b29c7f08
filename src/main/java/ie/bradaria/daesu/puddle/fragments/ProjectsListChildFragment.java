/*
 * Shows one tab of the project list, where the tab index picks the filter: 0 starred, 1 active, 2
 * archived. onCreateView reads the shared list and tab index from the arguments, sorts, filters
 * and binds an adapter. The adapter reads the fragment's mProjects on every call. When the filter
 * leaves nothing, a placeholder project with id 0 is added, and getView draws it as a centred
 * message. Each row's checkbox stores or removes the project id in the starred set kept by
 * UtilsData. Each menu-visibility change rebuilds the list, so other tabs reflect those changes.
 */
package ie.bradaria.daesu.puddle.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectsList;
import ie.bradaria.daesu.puddle.ProjectActivity;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ProjectsListChildFragment extends Fragment implements View.OnClickListener {
    /**
     * The argument key for the tab index; the parent pager's adapter sets it to the page position.
     */
    public static final String POSITION_KEY = "FragmentPositionKey";
    private final String TAG = getClass().getSimpleName();
    LayoutInflater mInflater;
    ArrayList<Project> mProjects;
    ProjectListAdapter mProjectListAdapter;
    ProjectsList mProjectsList;
    /**
     * Project ids stored as strings; getView matches them against String.valueOf of each project
     * id.
     */
    Set<String> starredProjectsSet;
    private int fragmentPos;
    private ListView mListView;

    public static ProjectsListChildFragment newInstance(Bundle args) {
        ProjectsListChildFragment fragment = new ProjectsListChildFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The pager calls this as pages change, so switching tabs re-reads the starred set and
     * refilters. Before onCreateView has built the adapter, refreshLists does nothing.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        refreshLists();
    }

    /**
     * Follows the same filter-then-placeholder steps as onCreateView but without sorting, and
     * swaps in a new adapter so the ListView redraws from the new mProjects.
     */
    private void refreshLists() {
        if (mProjectListAdapter != null) {
            starredProjectsSet = UtilsData.GetStarredList(getActivity());
            mProjects = mProjectsList.getProjects();
            // Stays empty for a position outside 0 to 2, which then also skips filtering.
            String noProjects = "";
            if (fragmentPos == 0) {
                mProjects = UtilsData.filterProjects(getActivity(), mProjects, "starred");
                noProjects = Utils.getStringRes(getActivity(), R.string.no_starred);
            } else if (fragmentPos == 1) {
                mProjects = UtilsData.filterProjects(getActivity(), mProjects, "active");
                noProjects = Utils.getStringRes(getActivity(), R.string.no_active);
            } else if (fragmentPos == 2) {
                mProjects = UtilsData.filterProjects(getActivity(), mProjects, "archived");
                noProjects = Utils.getStringRes(getActivity(), R.string.no_archived);
            }
            // A null result is left as is, and the adapter's getCount turns it into zero rows.
            if (mProjects != null && mProjects.size() < 1) {
                Project emptyProject = new Project();
                emptyProject.setId(0);
                emptyProject.setTitle(noProjects);
                mProjects.add(emptyProject);
            }

            mProjectListAdapter = new ProjectListAdapter();
            mListView.setAdapter(mProjectListAdapter);
            mListView.invalidate();
            mListView.invalidateViews();
            mProjectListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.project_list_fragment, container, false);
        mListView = (ListView) root.findViewById(R.id.mListView);

        mInflater = inflater;
        // The parent's adapter always supplies both arguments; without a Bundle, getArguments
        // returns null and this line throws.
        fragmentPos = getArguments().getInt(POSITION_KEY);
        mProjectsList = getArguments().getParcelable("projectList");

        mProjects = mProjectsList.getProjects();
        // Sorts in place before filtering, so each tab keeps the DateComparison order of the full
        // list.
        Collections.sort(mProjects, new UtilsData.DateComparison());
        if (fragmentPos == 0) {
            mProjects = UtilsData.filterProjects(getActivity(), mProjects, "starred");
        } else if (fragmentPos == 1) {
            mProjects = UtilsData.filterProjects(getActivity(), mProjects, "active");
        } else if (fragmentPos == 2) {
            mProjects = UtilsData.filterProjects(getActivity(), mProjects, "archived");
        }
        // Set before the placeholder is added; that still works because getCount and getView read
        // mProjects on each call rather than a copy.
        mProjectListAdapter = new ProjectListAdapter();

        mListView.setAdapter(mProjectListAdapter);
        starredProjectsSet = UtilsData.GetStarredList(getActivity());

        if (mProjects != null && mProjects.size() < 1) {
            Project emptyProject = new Project();
            emptyProject.setId(0);
            // For example, position 2 picks no_archived, and any position other than 1 or 2 falls
            // back to no_starred.
            int noProjectsRes = fragmentPos == 1 ? R.string.no_active
                    : fragmentPos == 2 ? R.string.no_archived : R.string.no_starred;
            emptyProject.setTitle(Utils.getStringRes(getActivity(), noProjectsRes));
            mProjects.add(emptyProject);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(v.getContext(), "Clicked Position: " + fragmentPos, Toast.LENGTH_LONG).show();
    }

    /**
     * The project goes across as a Parcelable extra under the key "project".
     */
    private void startProjectActivity(Project p) {
        Intent i = new Intent(getActivity(), ProjectActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("project", p);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Reads the outer mProjects on every call, so reassigning that field changes what the rows
     * show.
     */
    class ProjectListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // If mProjects is null, the exception is swallowed and the list shows zero rows.
            int i = 0;
            try {
                i = mProjects.size();
            } catch (Exception e) {
            }
            return i;
        }

        @Override
        public Object getItem(int arg0) {
            // getView looks rows up in mProjects by position, so getItem is not used; the row id
            // is simply the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout layout = null;
            try {
                // convertView is ignored, so every row is newly inflated and no checkbox state or
                // listener carries over from another project.
                layout = (FrameLayout) mInflater.inflate(R.layout.project_list_row, parent, false);
            } catch (Exception e) {
                return null;
            }
            try {
                final Project mProject = mProjects.get(position);
                // Id 0 marks the placeholder: the second layout is hidden and only the centred
                // bold-italic message is added.
                if (mProject.getId() == 0) {
                    LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.mainLayout);
                    LinearLayout secondLayout = (LinearLayout) layout.findViewById(R.id.secondLayout);
                    secondLayout.setVisibility(View.GONE);
                    TextView txtUpdates = new TextView(getActivity());
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    llp.setMargins(0, 5, 0, 0);

                    String str = mProject.getTitle();
                    txtUpdates.setText(str);
                    txtUpdates.setTypeface(null, Typeface.BOLD_ITALIC);
                    txtUpdates.setGravity(Gravity.CENTER);
                    txtUpdates.setLayoutParams(llp);
                    mainLayout.addView(txtUpdates);
                    return layout;
                }

                // set colour of view based on theme colour of project
                View lH = layout.findViewById(R.id.viewH);
                // Color.parseColor throws IllegalArgumentException on a string it cannot read; the
                // outer catch then returns the row with only what was set before.
                lH.setBackgroundColor(Color.parseColor(Utils.getColour(getActivity(), mProject.getTheme())));

                TextView txtLastUpdated = (TextView) layout.findViewById(R.id.txtLastUpdated);

                // An empty string skips the date line; a null value throws here and is caught
                // below.
                if (!mProject.getUpdated_at().equals("")) {
                    // Expects ISO 8601 with an offset and no fractional seconds; a value with
                    // milliseconds fails to parse and lands in the outer catch.
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                    DateTime date = parser.parseDateTime(mProject.getUpdated_at());

                    // The Calendar is handed to UtilsTime.getEnglishDate for the text shown after
                    // the last-updated label.
                    Calendar dateCal = date.toCalendar(Locale.UK);
                    txtLastUpdated.setText(
                            Utils.getStringRes(getActivity(), R.string.last_updated) + " " + UtilsTime.getEnglishDate(dateCal));
                }
                TextView projectTextView = (TextView) layout.findViewById(R.id.projectTextView);

                projectTextView.setText(mProject.getTitle());

                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startProjectActivity(mProject);
                    }
                });

                TextView textViewDiskUsage = (TextView) layout.findViewById(R.id.textViewDiskUsage);
                textViewDiskUsage.setText(
                        Utils.getStringRes(getActivity(), R.string.disk_usage) + " " + Utils.size(mProject.getDisk_usage()));

                CheckBox mCheck = (CheckBox) layout.findViewById(R.id.checkBox);

                // Checking saves both the star and the project file; unchecking removes only the
                // star and leaves the file in place.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            UtilsData.SaveStarred(getActivity(), mProject.getId());
                            // PuddleService compares against this file and takes the title from it.
                            UtilsData.SaveProjectFile(getActivity(), mProject, true);
                        } else {
                            UtilsData.RemoveStarred(getActivity(), mProject.getId());
                        }

                    }
                };
                // Attached before the loop below, so ticking an already-starred project fires
                // onCheckedChanged(true) and saves the star and file again each time this row is
                // built.
                mCheck.setOnCheckedChangeListener(listener);

                for (String s : starredProjectsSet) {
                    if (s.equals(String.valueOf(mProject.getId()))) {
                        mCheck.setChecked(true);
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    return null;
                }
            }
            return layout;
        }
    }
}
