/*
 * Hosts three tabbed pages in a ViewPager: tickets by assignee, by milestone and by component.
 * Each page is built from the project held by this fragment. If the project has no tickets yet,
 * this fragment fetches them first, hiding the tabs and showing a progress bar until the listener
 * stores the tickets in the project and attaches the pager adapter. The options menu is added only
 * when the project grants "manage" on "ticket", and the project is saved across recreation.
 */
package ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments;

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

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.TicketInterface;
import ie.bradaria.daesu.puddle.threads.GetTicket;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPermission;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;

public class ProjectTicketsMainFragment extends Fragment {
	public static final String TAG = ProjectTicketsMainFragment.class.getName();
	Project mProject;
	ViewPager viewPager;
	GetTicket mGetTicket;
	PagerTabStrip pagerTabStrip;
	ProgressBar progressBar;
	/**
	 * Worked out once in onCreate and read when the options menu is built.
	 */
	boolean permission;

	public static ProjectTicketsMainFragment newInstance() {
		ProjectTicketsMainFragment fragmentFirst = new ProjectTicketsMainFragment();
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance sets no arguments, so the caller must supply a bundle with "project" before
		// this runs.
		mProject = getArguments().getParcelable("project");
		setHasOptionsMenu(true);
		permission = UtilsPermission.hasPermission(mProject, "ticket", "manage");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_parent_viewpager,
				container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		pagerTabStrip = (PagerTabStrip) rootView
				.findViewById(R.id.pagerTabStrip);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// Tickets already present let the pages be built at once; otherwise the tabs are hidden
		// until the fetch completes.
		if (mProject.getTickets() != null) {
			viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
			progressBar.setVisibility(View.GONE);
		} else {
			// INVISIBLE keeps the strip's space in the layout while the progress bar shows.
			pagerTabStrip.setVisibility(View.INVISIBLE);
			getTicketInfo(0);
		}
		return rootView;

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fetch still running would fill the old views and child fragments. onCreateView
		// fetches again while the project holds no tickets.
		if (mGetTicket != null)
			mGetTicket.cancel(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (permission)
		inflater.inflate(R.menu.project_ticket, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Builds the same authenticated request as the ticket list page and keeps the task so
	 * onDestroyView can cancel it; a malformed URL means no fetch and the progress bar stays
	 * visible.
	 */
	private void getTicketInfo(int ticketNum) {
		try {
			HttpGet request = new HttpGet();
			String[] authDetails = UtilsPrefs
					.getAuthDetails(getActivity());
			request.addHeader("Authorization", "Basic " + authDetails[0]);
			request.addHeader("Accept", "application/json");

			String theUrl;
			// If 0 then get all tickets,
			// Else get a specific ticket
			if (ticketNum == 0)
				theUrl = "https://" + authDetails[1]
						+ ".unfuddle.com/api/v1/projects/" + mProject.getId()
						+ "/tickets.json?limit=200";
			else
				theUrl = "https://" + authDetails[1]
						+ ".unfuddle.com/api/v1/projects/" + mProject.getId()
						+ "/tickets/by_number/" + ticketNum + ".json";

			request.setURI(new URI(theUrl));

			mGetTicket = (GetTicket) new GetTicket(MainApplication.getAppContext(),
					request, new GetTicketListener()).execute();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("project", mProject);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onCreateView, so the restored project is used by later callbacks and
			// pages, not by the view already built.
			mProject = savedInstanceState.getParcelable("project");
		}
	}

	public class GetTicketListener implements
			TicketInterface<ArrayList<TicketAllDetails>> {
		@Override
		public void onTaskComplete(ArrayList<TicketAllDetails> result) {
			// Storing the result in the project is what passes the tickets to each page, because
			// every page receives the project in its arguments.
			mProject.setTickets(result);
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
			// Exactly three pages; getItem and getPageTitle treat every position from 2 up as the
			// component page.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				if (position == 0) {
					Bundle args = new Bundle();
					args.putParcelable("project", mProject);
					fragment = ProjectTicketFragment.newInstance(args);
				}
				else if (position == 1) {
					Bundle args = new Bundle();
					args.putParcelable("project", mProject);
					fragment = ProjectMilestoneFragment.newInstance(args);
				} else {
					Bundle args = new Bundle();
					args.putParcelable("project", mProject);
					fragment = ProjectComponentFragment.newInstance(args);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If building a page throws, a component page with null arguments is returned
				// instead.
				fragment = ProjectComponentFragment.newInstance(null);
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return position == 0 ? Utils.getStringRes(getActivity(), R.string.assignee_tickets)
					: position == 1 ? Utils.getStringRes(getActivity(), R.string.milestone_tickets)
							: Utils.getStringRes(getActivity(),
									R.string.component_tickets);
		}
	}
}
