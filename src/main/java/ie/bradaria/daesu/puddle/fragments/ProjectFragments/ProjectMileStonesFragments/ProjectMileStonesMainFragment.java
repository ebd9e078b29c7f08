package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectMileStonesFragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStonesList;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.ProjectMileStonesInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectMileStones;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.client.methods.HttpGet;

/**
 * Hosts three tabs of the project's milestones: current, completed and archived. All three get the
 * project from the "project" argument. If the project has no milestones yet, they are fetched
 * first, and the pager is only built once they are stored on the project.
 */
public class ProjectMileStonesMainFragment extends Fragment {

    public static final String TAG = ProjectMileStonesMainFragment.class.getName();
    Project mProject;
    ViewPager viewPager;
    PagerTabStrip pagerTabStrip;
    ProgressBar progressBar;
    GetProjectMileStones mGetProjectMileStones;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProject = getArguments().getParcelable("project");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);

        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        pagerTabStrip = (PagerTabStrip) root.findViewById(R.id.pagerTabStrip);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // ProjectActivity normally has the milestones stored by now. Otherwise the tab strip stays
        // hidden until GetProjectMileStonesListener has stored them.
        if (mProject.getMileStones() != null) {
            viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
            progressBar.setVisibility(View.GONE);
        } else {
            pagerTabStrip.setVisibility(View.INVISIBLE);
            getProjectMileStonesInfo();
        }
        return root;
    }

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
            e.printStackTrace();
        }
    }

    public class GetProjectMileStonesListener implements ProjectMileStonesInterface<MileStonesList> {

        @Override
        public void onTaskComplete(MileStonesList result) {
            // Reversed in place like ProjectActivity does, then stored before the adapter is set,
            // because each tab reads getMileStones() from the project in its arguments.
            ArrayList<MileStone> miles = result.getMileStones();
            Collections.reverse(miles);
            mProject.setMileStones(miles);
            pagerTabStrip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        }
    }

    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the positions ProjectMilestoneListChildFragment filters on: 0 current,
            // 1 completed, 2 archived.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putParcelable("project", mProject);
            args.putInt(ProjectMilestoneListChildFragment.POSITION_KEY, position);
            return ProjectMilestoneListChildFragment.newInstance(args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? Utils.getStringRes(getActivity(), R.string.current)
                    : position == 1 ? Utils.getStringRes(getActivity(), R.string.completed)
                    : Utils.getStringRes(getActivity(), R.string.archived);
        }
    }
}
