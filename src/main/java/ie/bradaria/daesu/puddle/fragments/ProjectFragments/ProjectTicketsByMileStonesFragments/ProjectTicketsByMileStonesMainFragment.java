package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketsByMileStonesFragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments.ProjectComponentFragment;
import ie.bradaria.daesu.puddle.utils.Utils;

/**
 * Pager parent for one milestone, with two tabs: tickets by assignee and tickets by component.
 * Both children get the same project and milestone.
 */
public class ProjectTicketsByMileStonesMainFragment extends Fragment {

    public static final String TAG = ProjectTicketsByMileStonesMainFragment.class.getName();
    Project mProject;
    MileStone mMilestone;
    ViewPager viewPager;
    PagerTabStrip pagerTabStrip;
    ProgressBar progressBar;

    public static ProjectTicketsByMileStonesMainFragment newInstance(Bundle args) {

        ProjectTicketsByMileStonesMainFragment fragment = new ProjectTicketsByMileStonesMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold "project" and "milestone", and getItem passes them on to each
        // child under the same keys.
        mProject = getArguments().getParcelable("project");
        mMilestone = getArguments().getParcelable("milestone");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);

        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        pagerTabStrip = (PagerTabStrip) root.findViewById(R.id.pagerTabStrip);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // The pager gets its adapter also when the milestone carries no tickets (their load
        // failed): the pages then show an empty list, and the component page and a pull to
        // refresh on either page fetch them.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        progressBar.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.project_ticket, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager always has two pages. getItem and getPageTitle treat any position other
            // than 0 as the component page.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Fragment fragment;
                if(position ==  0) {
                    Bundle args = new Bundle();
                    args.putParcelable("project", mProject);
                    args.putParcelable("milestone", mMilestone);
                    fragment = ProjectTicketByMileStoneFragment.newInstance(args);
                }else {
                    Bundle args = new Bundle();
                    args.putParcelable("project", mProject);
                    args.putParcelable("milestone", mMilestone);
                    fragment = ProjectComponentByMileStoneFragment.newInstance(args);
                }
                return fragment;
            }catch (Exception e){
                // If building a child fails, a ProjectComponentFragment created with null args is
                // returned instead.
                e.printStackTrace();
                return ProjectComponentFragment.newInstance(null);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return Utils.getStringRes(getActivity(), R.string.assignee_tickets);
            } else {
                return Utils.getStringRes(getActivity(), R.string.component_tickets);
            }
        }
    }
}
