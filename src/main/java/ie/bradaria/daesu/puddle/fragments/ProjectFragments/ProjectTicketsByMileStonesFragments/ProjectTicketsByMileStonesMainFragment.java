/*
 * Hosts a two-page pager for one milestone: page 0 is a ProjectTicketByMileStoneFragment and page
 * 1 a ProjectComponentByMileStoneFragment. onCreate reads the project and milestone from the
 * arguments. If the milestone already holds tickets, onCreateView attaches the pager at once;
 * otherwise it loads them with getMileStoneInfo, and GetMileStoneListener attaches the pager when
 * they arrive. Both pages get the same project and milestone as arguments, so each starts from the
 * tickets held here.
 */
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
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments.ProjectComponentFragment;
import ie.bradaria.daesu.puddle.interfaces.MileStoneInterface;
import ie.bradaria.daesu.puddle.threads.GetMileStone;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

public class ProjectTicketsByMileStonesMainFragment extends Fragment {

    public static final String TAG = ProjectTicketsByMileStonesMainFragment.class.getName();
    Project mProject;
    MileStone mMilestone;
    ViewPager viewPager;
    PagerTabStrip pagerTabStrip;
    ProgressBar progressBar;

    /**
     * The arguments must hold Parcelables under "project" and "milestone", because onCreate reads
     * both.
     */
    public static ProjectTicketsByMileStonesMainFragment newInstance(Bundle args) {

        ProjectTicketsByMileStonesMainFragment fragment = new ProjectTicketsByMileStonesMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProject = getArguments().getParcelable("project");
        mMilestone = getArguments().getParcelable("milestone");
        // Without this call onCreateOptionsMenu is not invoked and the project_ticket menu is not
        // added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);

        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        pagerTabStrip = (PagerTabStrip) root.findViewById(R.id.pagerTabStrip);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        // The pager gets its adapter at once when the milestone already carries tickets.
        // Otherwise the tab strip is hidden and the progress bar stays visible until
        // GetMileStoneListener has the tickets' load back and attaches it.
        if(mMilestone.getTickets()!= null) {
            viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
            progressBar.setVisibility(View.GONE);
        }else {
            pagerTabStrip.setVisibility(View.INVISIBLE);
            getMileStoneInfo();
        }

        return root;
    }

    /**
     * Sends the same authenticated request as the page's refresh but always asks for
     * Constants.ALL_TICKETS; a malformed URL is only logged, and the progress bar stays visible.
     */
    private void getMileStoneInfo() {
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(MainApplication.getAppContext());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");
            request.setURI(new URI("https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId()
                    + "/milestones/" + mMilestone.getId() + "/" + Constants.ALL_TICKETS));
            new GetMileStone(MainApplication.getAppContext(), request, new GetMileStoneListener()).execute();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The load has ended: the pages are attached with what it brought, and fetch again on a pull
     * to refresh if that was nothing.
     */
    public class GetMileStoneListener implements MileStoneInterface<MileStone> {
        @Override
        public void onTaskComplete(MileStone result) {
            // The tickets are stored on mMilestone before the pages are built, so the pages'
            // arguments carry the loaded tickets.
            mMilestone.setTickets(result.getTickets());
            // The view can be gone if the fragment was torn down during the load; in that case
            // only the milestone is updated.
            if (getView() != null) {
                viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
                pagerTabStrip.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.project_ticket, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Always two pages; getItem builds each page's fragment from the same two arguments when the
     * pager asks for it.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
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
                e.printStackTrace();
                return ProjectComponentFragment.newInstance(null);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the assignee-tickets title and every other position gets the
            // component-tickets title.
            if (position == 0) {
                return Utils.getStringRes(getActivity(), R.string.assignee_tickets);
            } else {
                return Utils.getStringRes(getActivity(), R.string.component_tickets);
            }
        }
    }
}
