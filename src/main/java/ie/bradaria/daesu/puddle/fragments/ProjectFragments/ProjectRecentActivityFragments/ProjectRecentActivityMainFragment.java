/*
 * Hosts a project's two recent-activity pages in a ViewPager and loads the activity feed they
 * show. onCreate reads the project and the starting page from the arguments and immediately starts
 * GetProjectDetails. When the result arrives, GetProjectsDetailsListener stores it on the shared
 * project, replaces the pager adapter so the child pages are built with the project now carrying
 * details, and hides the progress bar. onDetach cancels the task.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectRecentActivityFragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectActivityDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.ProjectsDetailsInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectDetails;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

public class ProjectRecentActivityMainFragment extends Fragment {

    public static final String TAG = ProjectRecentActivityMainFragment.class.getName();

    Project mProject;
    /**
     * Index of the page the pager opens on; it is read from the arguments and applied again after
     * each adapter swap.
     */
    int selectedPage = 0;
    GetProjectDetails mGetProjectDetails;
    ViewPager viewPager;
    MyAdapter mAdapter;
    ProgressBar progressBar;

    /**
     * No arguments are set here, but onCreate reads "project" and Constants.SELECTED_PAGE from
     * getArguments, so callers must call setArguments before the fragment is created.
     */
    public static ProjectRecentActivityMainFragment newInstance() {
        ProjectRecentActivityMainFragment fragment = new ProjectRecentActivityMainFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProject = getArguments().getParcelable("project");
        selectedPage = getArguments().getInt(Constants.SELECTED_PAGE);

        // The request starts before any view exists. The listener uses viewPager and progressBar,
        // which only onCreateView assigns.
        getProjectDetailsInfo();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);

        viewPager = (ViewPager)root.findViewById(R.id.viewPager);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // The progress bar stays visible until the activity result arrives and the listener hides
        // it; a view made again after that (back from the back stack) shows no bar.
        progressBar.setVisibility(mGetProjectDetails != null && mGetProjectDetails.getStatus() == AsyncTask.Status.FINISHED
                ? View.GONE : View.VISIBLE);

        // The project may not yet hold activity details at this point, so pages made now show an
        // empty list until the listener swaps the adapter.
        mAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(selectedPage);

        return root;
    }

    /**
     * Builds a GET request for the project's activity feed in JSON, using creds[0] as the Basic
     * credential and creds[1] as the first label of the host. The request runs in
     * GetProjectDetails with the application context.
     */
    private void getProjectDetailsInfo() {
        try {
            HttpGet request = new HttpGet();
            String[] creds = UtilsPrefs.getAuthDetails(getActivity());
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            String theUrl = "";

            try {
                theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/activity.json?formatted=true&limit=30";
            } catch (Exception e) {
                e.printStackTrace();
            }

            request.setURI(new URI(theUrl));

            mGetProjectDetails = (GetProjectDetails) new GetProjectDetails(MainApplication.getAppContext(), request, new GetProjectsDetailsListener())
                    .execute();

        } catch (URISyntaxException e) {
            // A malformed URI only prints the stack trace and leaves mGetProjectDetails unset.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // cancel(true) lets AsyncTask interrupt the worker thread if the request is still
            // running.
            mGetProjectDetails.cancel(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Always two pages: 0 for general activity and 1 for repository activity.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the project and its own position, which the child reads in
            // onCreateView to choose its adapter.
            Bundle args = new Bundle();
            args.putParcelable("project", mProject);
            args.putInt(ProjectRecentActivityChildFragment.POSITION_KEY, position);
            return ProjectRecentActivityChildFragment.newInstance(args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the general title; every other position gets the repository title.
            if (position == 0)
                return Utils.getStringRes(getActivity(), R.string.recent_general);
            else {
                return Utils.getStringRes(getActivity(), R.string.recent_repo);
            }
        }
    }


    public class GetProjectsDetailsListener implements ProjectsDetailsInterface<ProjectActivityDetails> {

        @Override
        public void onTaskComplete(ProjectActivityDetails result) {

            // Tags the result with the project's id before attaching it to the shared project that
            // the pages receive.
            result.setProjectID(mProject.getId());
            mProject.setProjectActivityDetails(result);

             mAdapter = new MyAdapter(getChildFragmentManager());
             // Clearing the adapter first makes the pager drop its current pages, so they are set
             // up again once the project carries the details.
             viewPager.setAdapter(null);
             viewPager.setAdapter(mAdapter);
             viewPager.setCurrentItem(selectedPage);
             progressBar.setVisibility(View.GONE);
        }
    }
}
