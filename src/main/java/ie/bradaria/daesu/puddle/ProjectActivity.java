/*
 * Shows one project in a screen whose left drawer swaps recent activity, milestones or tickets
 * fragments into content_frame, with a custom action bar naming the section and the project. The
 * project comes from saved state, then the intent's "project" parcelable, and otherwise a bare
 * Project holding only the intent's "project_id". It is kept in the static mProject, which goes as
 * a parcelable argument to each fragment and to ticket creation. Each onCreate also starts three
 * background GET requests for the project's people, milestones and components, whose listeners
 * store the results on the project. A banner ad loads on create and resume, and an interstitial is
 * shown on resume when its interval has passed.
 */
package ie.bradaria.daesu.puddle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ie.bradaria.daesu.puddle.DataModels.Projects.Components;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStonesList;
import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectMileStonesFragments.ProjectMileStonesMainFragment;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectRecentActivityFragments.ProjectRecentActivityMainFragment;
import ie.bradaria.daesu.puddle.fragments.ProjectFragments.ProjectTicketFragments.ProjectTicketsMainFragment;
import ie.bradaria.daesu.puddle.interfaces.ComponentsInterface;
import ie.bradaria.daesu.puddle.interfaces.PeopleDetailsInterface;
import ie.bradaria.daesu.puddle.interfaces.ProjectMileStonesInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectComponents;
import ie.bradaria.daesu.puddle.threads.GetProjectMileStones;
import ie.bradaria.daesu.puddle.threads.GetProjectPeople;
import ie.bradaria.daesu.puddle.utils.Constants;
import ie.bradaria.daesu.puddle.utils.Utils;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;
import ie.bradaria.daesu.puddle.utils.UtilsTime;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.apache.http.client.methods.HttpGet;

public class ProjectActivity extends Activity {
    private final String TAG = this.getClass().getSimpleName();
    private String[] mNavTitles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<String> navItems;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    /**
     * Static; each listener below keeps the Project this field held when its request started and
     * writes its fetched list there.
     */
    public static Project mProject;
    GetProjectPeople mGetProjectPeople;
    GetProjectMileStones mGetProjectMileStones;
    GetProjectComponents mGetProjectComponents;
    private InterstitialAd mInterstitialAd;
    LinearLayout layAd;
    MainApplication mApp;
    private String screenName = "Project Activity";


    ProjectMileStonesMainFragment mProjectMileStonesMainFragment;
    ProjectTicketsMainFragment mProjectTicketsMainFragment;
    ProjectRecentActivityMainFragment mProjectRecentActivityMainFragment;
    TextView txtActionBar,txtActionBarLower;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);


        //Custom tracker
        Tracker t = ((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());


        //Get the project
        if (savedInstanceState != null) {
            // Saved state is checked first, so after rotation the project written by
            // onSaveInstanceState wins over the intent that first opened the screen.
            mProject = savedInstanceState.getParcelable("project");
        } else if (getIntent().getExtras().getParcelable("project") != null) {
            mProject = getIntent().getExtras().getParcelable("project");

        } else {
            // Only the id is set here, so the title and short name stay null: the action bar's top
            // line is not filled below, and drawer positions 1 and 2 leave both action bar lines
            // unchanged.
            mProject = new Project();
            mProject.setId(getIntent().getExtras().getInt("project_id"));
        }


        // Look up the AdView as a resource and load a request.
        layAd = (LinearLayout) findViewById(R.id.layad);
        mApp = (MainApplication) getApplication();
        // The banner is loaded into layAd here and loaded again on every onResume.
        mApp.loadAd(layAd);

        // Create the interstitial.
        mInterstitialAd  = new InterstitialAd(this);
        mInterstitialAd .setAdUnitId(Utils.getStringRes(getApplicationContext(), R.string.interstitial_ad_unit_id));
        mInterstitialAd .setAdListener(new AdListener() {

            /** Called when an ad is dismissed. */
            @Override
            public void onAdClosed() {
                // Reloading on dismissal lets onResume find a loaded ad for the next show;
                // requestNewInterstitial just below loads the first one.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();


        //Capture item titles.
        mTitle = mDrawerTitle = getTitle();
        mNavTitles = getResources().getStringArray(R.array.project_activity_navigation_array);


        //Get drawer layout and list
        mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) this.findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Copied into an ArrayList because DrawerAdapter takes a list. The order of the string
        // array defines the positions that selectItem and getView switch on.
        navItems = new ArrayList<String>();
        for (int i = 0; i < mNavTitles.length; i++) {
            navItems.add(mNavTitles[i]);
        }

        //Load navigation items list.
        mDrawerList.setAdapter(new DrawerAdapter(getApplicationContext(), navItems));
        // A click passes its row position to selectItem, which uses the same numbering as
        // DrawerAdapter.getView.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        //Get the action bar.
        ActionBar mActionBar = getActionBar();
        //Disable Dafult action bar title.
        mActionBar.setDisplayShowTitleEnabled(false);

        //Inflate custom bar.
        LayoutInflater mInflater = LayoutInflater.from(this);

        // Inflated with no parent, so no parent applies the layout params of the XML root; the
        // action bar gets the view through setCustomView below.
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar_black, null);
        txtActionBar = (TextView) mCustomView.findViewById(R.id.txtActionBar);

        // The title is null when only an id came with the intent, and the top line then keeps the
        // layout's text.
        if (mProject.getTitle() != null) {
            txtActionBar.setText(mProject.getTitle());
        }

        txtActionBarLower = (TextView) mCustomView.findViewById(R.id.txtActionBarLower);

        // Set custom view on action bar.
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Built before onPostCreate runs, because syncState there and the drawer listener set
        // below both use it.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                          /* host Activity */
                mDrawerLayout,                 /* DrawerLayout object */
                R.drawable.ic_drawer,          /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,          /* "open drawer" description for accessibility */
                R.string.drawer_close          /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);

                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // On recreation the FragmentManager restores the fragment that was shown, so the first
        // section is selected only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        // The fetches run on every creation, including after rotation. Each result is written into
        // the project it was fetched for when it arrives.
        if (mProject != null) {
            getProjectPeopleInfo();
            getProjectMileStonesInfo();
            getProjectComponents();
        }


    }


    /**
     * Each call builds a new default request; the listener and onResume call it again after a show
     * so that a loaded ad is ready for the next one.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

            // Java matches cases by value, so this case is reached even though it follows default.
            case R.id.action_add_new_ticket:
                showCreateNewTicket();
                return true;


        }

    }


    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Each branch closes the drawer first and posts the fragment change 300 ms later on the main
     * thread, so the swap runs after the drawer starts closing; a position above 2 does nothing.
     * Each selection builds a new fragment that replaces whatever is in content_frame.
     */
    private void selectItem(final int position) {

        if (position == 0) {
            mDrawerLayout.closeDrawer(mDrawerList);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {


                    // Passing a null Calendar leaves CALENDAR_TIME and SELECTED_PAGE out of the
                    // fragment's arguments.
                    ShowRecentActivityFragment(null,0, position);

                }

            }, 300);
        } else if (position == 1) {

            mDrawerLayout.closeDrawer(mDrawerList);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mProjectMileStonesMainFragment = new ProjectMileStonesMainFragment();
                    FragmentManager fragmentManager = getFragmentManager();
                    Bundle args=new Bundle();
                    args.putParcelable("project",mProject);
                    mProjectMileStonesMainFragment.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, mProjectMileStonesMainFragment).commit();

                    // Marks the row as selected, so the drawer shows which section is open.
                    mDrawerList.setItemChecked(position, true);
                    // The section name and project title are set only when the short name is
                    // known, so a project built from an id alone keeps the previous text.
                    if (mProject.getShort_name() != null) {
                        txtActionBar.setText(mNavTitles[position]);
                        txtActionBarLower.setText(mProject.getTitle());
                    }

                }

            }, 300);

        } else if (position == 2) {

            mDrawerLayout.closeDrawer(mDrawerList);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mProjectTicketsMainFragment = new ProjectTicketsMainFragment();
                    Bundle b=new Bundle();
                    b.putParcelable("project",mProject);
                    mProjectTicketsMainFragment.setArguments(b);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, mProjectTicketsMainFragment).commit();

                    mDrawerList.setItemChecked(position, true);
                    if (mProject.getShort_name() != null) {
                        txtActionBar.setText(mNavTitles[position]);
                        txtActionBarLower.setText(mProject.getTitle());
                    }

                }

            }, 300);

        }


    }


    /**
     * Position 0's branch reaches here; unlike positions 1 and 2, it sets both action bar lines
     * without checking the short name, so a null title clears the lower line.
     */
    private void ShowRecentActivityFragment(Calendar c, int SelectedPage, int pos) {
        mProjectRecentActivityMainFragment = new ProjectRecentActivityMainFragment();
        FragmentManager fragmentManager = getFragmentManager();

        Bundle args=new Bundle();
        args.putParcelable("project",mProject);
        // The time and page are added only together and only with a Calendar; SelectedPage is
        // ignored when c is null.
        if (c!=null){
            args.putLong(Constants.CALENDAR_TIME,c.getTimeInMillis());
            args.putInt(Constants.SELECTED_PAGE,SelectedPage);
        }

        mProjectRecentActivityMainFragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.content_frame, mProjectRecentActivityMainFragment).commit();

        mDrawerList.setItemChecked(pos, true);
        txtActionBar.setText(mNavTitles[pos]);
        txtActionBarLower.setText(mProject.getTitle());

    }


    /**
     * Each row is inflated fresh rather than reusing convertView; the icon is picked by position,
     * and a position above 2 keeps whatever icon the row layout sets.
     */
    public class DrawerAdapter extends ArrayAdapter<String> {
        private ArrayList<String> navItems = new ArrayList<String>();
        Context context;

        public DrawerAdapter(Context context, ArrayList<String> navItems) {
            super(context, R.layout.drawer_list_item, navItems);
            this.context = context;
            // Holds the same list the activity built, so row text follows the string array's
            // order.
            this.navItems = navItems;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but attachToRoot false applies the ListView's layout
            // params while letting the ListView add the row itself.
            View rowView = inflater.inflate(R.layout.drawer_list_item_project, parent, false);

            ImageView icon = (ImageView) rowView.findViewById(R.id.drawer_item_icon);

            if (position == 0) {

                icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.activity));

            } else if (position == 1) {

                icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.flag));

            } else if (position == 2) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.tickets));

            }

            TextView text1 = (TextView) rowView.findViewById(R.id.text1);
            text1.setText(navItems.get(position));


            return rowView;
        }
    }


    /**
     * Keeps mTitle so onDrawerClosed restores this title rather than the one captured in onCreate.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back at the top of onCreate, so the project survives recreation even when the
        // intent carried only an id.
        outState.putParcelable("project", mProject);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its drawer indicator after the new configuration
        // applies.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Passes the current project under "project" so the ticket screen knows which project the
     * ticket belongs to.
     */
    private void showCreateNewTicket() {
        Bundle b=new Bundle();
        b.putParcelable("project",mProject);
        Intent i = new Intent(ProjectActivity.this, TicketCreateActivity.class);
        i.putExtras(b);
        startActivity(i);
    }


    /**
     * Builds a GET with a Basic Authorization header from auth[0] and uses auth[1] as the site's
     * subdomain, for the path projects/<id>/milestones.json. If the URI is invalid the error is
     * only printed, no task starts, and the project's milestones stay as they were.
     */
    private void getProjectMileStonesInfo() {
        try {
            HttpGet request = new HttpGet();

            //get credentials and site name from shared preferences
            String[] auth = UtilsPrefs.getAuthDetails(ProjectActivity.this);
            //add the header to the request
            request.addHeader("Authorization", "Basic " + auth[0]);
            //Set it to return json rather than the default xml
            request.addHeader("Accept", "application/json");

            String theUrl = "https://" + auth[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/milestones.json";

            request.setURI(new URI(theUrl));

            // The listener is created in this expression, so it captures mProject as it is at this
            // moment; the task is given the application context, while the other two fetches get
            // the activity.
            mGetProjectMileStones = (GetProjectMileStones) new GetProjectMileStones(MainApplication.getAppContext(), request, new GetProjectMileStonesListener()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public class GetProjectMileStonesListener implements ProjectMileStonesInterface<MileStonesList> {
        /**
         * Captured when the listener is built: if the activity is recreated before the reply,
         * onCreate assigns a new mProject, and this result goes to the earlier Project object, not
         * the new one.
         */
        private final Project project = mProject;

        @Override
        public void onTaskComplete(MileStonesList result) {

            ArrayList<MileStone> miles = result.getMileStones();
            // Reverses the fetched list in place before storing it, e.g. [m1, m2, m3] becomes [m3,
            // m2, m1].
            Collections.reverse(miles);
            project.setMileStones(miles);
        }
    }

    @Override
    protected void onResume() {
        mApp.loadAd(layAd);

        // Both values are in seconds: the timestamp is the current time divided by 1000, and the
        // interval is 4 seconds.
        int adIntervalSeconds = 4;
        long timestamp = System.currentTimeMillis() / 1000;

        // The saved time is updated only when an ad is shown, so the interval always counts from
        // the last show; until the interstitial has loaded, none is shown. A new interstitial is
        // then requested for the next time.
        if (UtilsTime.hasIntervalPassed(this, timestamp, adIntervalSeconds) && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            UtilsPrefs.saveAdTime(this, timestamp);
            // The shown ad is used up, so a new one is requested right after showing.
            requestNewInterstitial();
        }
        super.onResume();
    }


    /**
     * Same header and subdomain scheme as the milestones request, for projects/<id>/people.json
     * with formatted=true; a bad URI is printed and no task starts.
     */
    private void getProjectPeopleInfo() {
        try {
            HttpGet request = new HttpGet();

            //get credentials and site name from shared preferences
            String[] auth = UtilsPrefs.getAuthDetails(ProjectActivity.this);
            //add the header to the request
            request.addHeader("Authorization", "Basic " + auth[0]);
            //Set it to return json rather than the default xml
            request.addHeader("Accept", "application/json");

            String theUrl = "https://" + auth[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/people.json?formatted=true";

            request.setURI(new URI(theUrl));

            // The listener is built in this expression, so it captures the current mProject as the
            // project whose people are replaced.
            mGetProjectPeople = (GetProjectPeople) new GetProjectPeople(ProjectActivity.this, request, new GetProjectPeopleListener()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public class GetProjectPeopleListener implements PeopleDetailsInterface<ArrayList<PeopleDetails>> {
        private final Project project = mProject;

        @Override
        public void onTaskComplete(ArrayList<PeopleDetails> result) {

            // Replaces the people list of the project the request was made for.
            project.setPeople(result);
        }
    }


    /**
     * Same request scheme as the other two fetches, for projects/<id>/components.json with
     * formatted=true; a bad URI is printed and no task starts.
     */
    private void getProjectComponents() {
        try {
            HttpGet request = new HttpGet();

            //get credentials and site name from shared preferences
            String[] auth = UtilsPrefs.getAuthDetails(ProjectActivity.this);
            //add the header to the request
            request.addHeader("Authorization", "Basic " + auth[0]);
            //Set it to return json rather than the default xml
            request.addHeader("Accept", "application/json");

            String theUrl = "https://" + auth[1] + ".unfuddle.com/api/v1/projects/" + mProject.getId() + "/components.json?formatted=true";

            request.setURI(new URI(theUrl));

            mGetProjectComponents = (GetProjectComponents) new GetProjectComponents(ProjectActivity.this, request, new GetProjectComponentsListener()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public class GetProjectComponentsListener implements ComponentsInterface<ArrayList<Components>> {
        /**
         * Captured when the listener is built in getProjectComponents, so the result lands on the
         * project of that request.
         */
        private final Project project = mProject;

        @Override
        public void onTaskComplete(ArrayList<Components> result) {

            // Replaces the components of the captured project with the fetched list.
            project.setComponents(result);
        }
    }


}
