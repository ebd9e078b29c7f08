/*
 * Shows one page of a project's recent activity. Position 0 lists general events in a flat list;
 * any other position lists changeset events grouped into nested lists. The project and position
 * come from the arguments in onCreateView. The list is built only if the project already carries
 * activity details loaded by the parent fragment. Without a project the activity's whole back
 * stack is popped, and with a project but no details the list stays empty.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectRecentActivityFragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import ie.bradaria.daesu.puddle.Adapters.RecentGeneralActivityAdapter;
import ie.bradaria.daesu.puddle.Adapters.RecentRepoActivityAdapter;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectActivityDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Update;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.threads.GetProjectDetails;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsData;

import java.util.ArrayList;

public class ProjectRecentActivityChildFragment extends Fragment {

	private final String TAG = this.getClass().getSimpleName();

    public static final String POSITION_KEY = "FragmentPositionKey";

    /**
     * Captured in onCreate and passed to whichever adapter refreshActivityList builds.
     */
    Activity mActivity;
	int fragmentPos;

	Project mProject;

	private ListAdapter mAdapter;
	private ListView mListView;
    private ArrayList<Update> mUpdates;

    private ProjectActivityDetails mProjectActivityDetails;

    LayoutInflater mInflater;

	/**
	 * Cancelled in onPause whenever it has been set.
	 */
	public GetProjectDetails mGetProjectDetails;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    public static ProjectRecentActivityChildFragment newInstance(Bundle args) {
        ProjectRecentActivityChildFragment fragment = new ProjectRecentActivityChildFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recent_activity_fragment_item, container, false);

        mProject = getArguments().getParcelable("project");
        fragmentPos = getArguments().getInt(POSITION_KEY);

        mInflater = inflater;
        mListView = (ListView) view.findViewById(R.id.list);

		// Get the project's activity details
		mProjectActivityDetails = mProject != null ? mProject.getProjectActivityDetails() : null;
		// The list is built only when the details are present. A project without details leaves
		// the list empty until the parent rebuilds this page.
		if (mProjectActivityDetails == null) {
			if (mProject == null) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the activity's
                // back stack.
                getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
		} else {
			refreshActivityList();
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mGetProjectDetails != null) {
			mGetProjectDetails.cancel(true);
		}
	}
	private void refreshActivityList() {

        // Only position 0 assigns mUpdates; the repository branch keeps its nested list in a local
        // variable.
        if(fragmentPos == 0) {
            mUpdates = UtilsData.sortGeneralEvents(mProjectActivityDetails.getEvents());
            mAdapter = new RecentGeneralActivityAdapter(mActivity,
                    mProject, mUpdates, mInflater);

        } else {
            ArrayList<ArrayList<Update>> mRepoUpdates = UtilsData.sortChangeSetEvents(mProjectActivityDetails.getEvents());
            mAdapter = new RecentRepoActivityAdapter(mActivity,
                    mProject, mRepoUpdates, mInflater);

        }

        //Add empty updates if empty
        if (mUpdates != null && mUpdates.size() < 1) {
            // The placeholder is marked with type Constants.Empty and carries the no_activity text
            // as its title.
            Update emptyUpdate = new Update();
            emptyUpdate.setType(Constants.Empty);
            emptyUpdate.setTicket_title(Utils.getStringRes(getActivity(), R.string.no_activity));
            mUpdates.add(emptyUpdate);
        }

		mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
	}
}
