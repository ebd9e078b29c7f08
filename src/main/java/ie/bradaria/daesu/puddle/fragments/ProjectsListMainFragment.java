/*
 * Hosts a three-tab pager of project lists, with a progress bar shown until data arrives.
 * onCreateView starts background GETs for the project list and the current user, each with Basic
 * credentials and JSON accept headers. When the projects arrive, GetProjectsDataListener stores
 * them and sets a pager adapter, which gives each child fragment the list and its tab index. When
 * the user arrives, it is attached to every held project, and the user's involvements are then
 * requested using the first project's user id. The user listener reads mProjectsList, so it
 * expects the projects result to have been stored first.
 */
package ie.bradaria.daesu.puddle.fragments;

import android.app.Activity;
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

import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectsList;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.CurrentUserInterface;
import ie.bradaria.daesu.puddle.interfaces.ProjectsInterface;
import ie.bradaria.daesu.puddle.threads.GetCurrentUser;
import ie.bradaria.daesu.puddle.threads.GetCurrentUserInvolvements;
import ie.bradaria.daesu.puddle.threads.GetProjects;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

public class ProjectsListMainFragment extends Fragment {
    public final static String TAG = ProjectsListMainFragment.class.getName();
    PagerTabStrip pagerTabStrip;
    ViewPager viewPager;
    ProgressBar progressBar;

    Activity mActivity;
    /**
     * Kept on the fragment instance rather than in the view, so a recreated view can reuse it.
     */
    ProjectsList mProjectsList;

    public static ProjectsListMainFragment newInstance() {
        return new ProjectsListMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);

        // Fetches only when no list is held or the held one is empty.
        if (mProjectsList == null || mProjectsList.getProjects().size() < 1) {
            getProjectInfo();
        }

        mActivity = getActivity();

        getCurrentUser();

        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        pagerTabStrip = (PagerTabStrip) root.findViewById(R.id.pagerTabStrip);
        // The tab strip stays hidden until GetProjectsDataListener makes it visible along with the
        // pager adapter.
        pagerTabStrip.setVisibility(View.GONE);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // A view made again while the list is held shows it at once, as no fetch runs.
        if (mProjectsList != null && mProjectsList.getProjects().size() > 0) {
            new GetProjectsDataListener().onTaskComplete(mProjectsList);
        }

        return root;
    }

    private void getProjectInfo() {
        try {
            HttpGet request = new HttpGet();
            // creds[0] is placed after "Basic " in the Authorization header, and creds[1] becomes
            // the first label of the API host name.
            String[] creds = UtilsPrefs.getAuthDetails(getActivity());

            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");
            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects.json?formatted=true";

            request.setURI(new URI(theUrl));
            // The background task reports its result to a new GetProjectsDataListener, which fills
            // the pager.
            new GetProjects(getActivity(), request, new GetProjectsDataListener()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void getCurrentUser() {
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(getActivity());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");
            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/people/current?formatted=true";
            request.setURI(new URI(theUrl));
            new GetCurrentUser(getActivity(), request, new GetCurrentUserListener()).execute();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the user id from the first project, so it needs at least one project with its current
     * user set; GetCurrentUserListener checks the first and sets the second before calling.
     */
    private void getCurrentUserProjectInvolvements() {
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(getActivity());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");
            String theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/people/" + mProjectsList.getProjects().get(0).getCurrentUser().getId() + "/involvements.json?formatted=true";
            request.setURI(new URI(theUrl));
            // The list and the user go to the task itself; no listener is passed, so nothing in
            // this fragment is called back.
            new GetCurrentUserInvolvements(getActivity(), request, mProjectsList, mProjectsList.getProjects().get(0).getCurrentUser()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public class GetCurrentUserListener implements CurrentUserInterface<PeopleDetails> {
        @Override
        public void onTaskComplete(PeopleDetails result) {
            // The same PeopleDetails object is set on every project, not a copy per project.
            for (int i = 0; i < mProjectsList.getProjects().size(); i++) {
                mProjectsList.getProjects().get(i).setCurrentUser(result);
            }
            // An account without projects has no involvements to attach.
            if (mProjectsList.getProjects().size() > 0) {
                getCurrentUserProjectInvolvements();
            }
        }
    }

    public class GetProjectsDataListener implements ProjectsInterface<ProjectsList> {
        @Override
        public void onTaskComplete(ProjectsList result) {
            // Touches views, so it must run once the view exists; it is reached both from the
            // fetch task and directly from onCreateView when a list is already held.
            mProjectsList = result;
            viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
            pagerTabStrip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always three pages, matching the three filters that the child fragment applies by position.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same list plus its own index, and the child does the filtering.
            Bundle args = new Bundle();
            args.putParcelable("projectList", mProjectsList);
            args.putInt(ProjectsListChildFragment.POSITION_KEY, position);
            return (ProjectsListChildFragment.newInstance(args));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 2 get the starred, active and archived labels, and any other position
            // gets an empty title.
            return (position == 0) ? Utils.getStringRes(getActivity(), R.string.starred)
                    : (position == 1) ? Utils.getStringRes(getActivity(), R.string.active)
                    : (position == 2) ? Utils.getStringRes(getActivity(), R.string.archived) : "";
        }

    }
}
