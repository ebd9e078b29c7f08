package ie.bradaria.daesu.puddle.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectActivityDetails;
import ie.bradaria.daesu.puddle.MainApplication;
import ie.bradaria.daesu.puddle.ProjectActivity;
import ie.bradaria.daesu.puddle.interfaces.ProjectsDetailsInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectDetails;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsNotifications;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;
import ie.bradaria.daesu.puddle.utils.UtilsTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;

/**
 * Background service that fetches today's activity for each starred project, one after another
 * from the first timer tick, and keeps the projects that have events.
 */
public class PuddleService extends Service {

    private static final String TAG = "Puddle Service";
    private Calendar activityDate;
    Set<String> starredProjectsSet;
    String[] starredProjectIds;
    private ArrayList<Project> mProjectArrListSaved;
    private ArrayList<Project> mProjectArrListNew;
    public GetProjectDetails mGetProjectDetails;
    private Timer timer;
    /**
     * Index into starredProjectIds of the project to fetch; it moves on only when a fetch completes.
     */
    int count = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported, so null is returned.
        return null;
    }

    @Override
    public void onCreate() {
        activityDate = Calendar.getInstance();
        starredProjectsSet = UtilsData.GetStarredList(this);
        // Snapshot of the starred IDs; starring changes are seen only when the service is created
        // again.
        starredProjectIds = starredProjectsSet.toArray(new String[starredProjectsSet.size()]);
        mProjectArrListNew = new ArrayList<>();
        //get saved array
        mProjectArrListSaved = getSavedProjectActivity(starredProjectIds);
        for (int i = 0; i < mProjectArrListSaved.size(); i++) {
            if (mProjectArrListSaved.get(i)!=null){
            }
        }

        // With no starred projects no timer is scheduled, so nothing is fetched.
        if (starredProjectIds.length > 0) {
            // Timer callbacks run on a background thread; posting through this Handler moves each
            // fetch onto the main thread, where AsyncTask.execute must be called.
            final Handler handler = new Handler();
            timer = new Timer();
            // First tick after 5 s, then every 5 s; once count reaches starredProjectIds.length
            // further ticks do nothing.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick that arrives while a fetch is still pending requests nothing,
                            // as count moves only on completion.
                            if (count < starredProjectIds.length && (mGetProjectDetails == null
                                    || mGetProjectDetails.getStatus() == AsyncTask.Status.FINISHED)) {
                                getProjectDetailsInfo(starredProjectIds[count]);
                            }

                        }
                    });
                }
            }, 5000, 5000);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which reruns
        // onCreate and starts again from the first project.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        Toast.makeText(this, "MyService Stopped", Toast.LENGTH_LONG).show();
    }

    /**
     * One entry per starred ID, in starredProjectIds order; an entry is null where no saved file
     * could be read.
     */
    private ArrayList<Project> getSavedProjectActivity(String[] projects) {
        ArrayList<Project> newArr = new ArrayList<Project>();
        for (int i = 0; i < projects.length; i++) {
            Project p = getSavedProject(starredProjectIds[i]);
            newArr.add(p);
        }
        return newArr;
    }

    /**
     * Reads a Java-serialized Project from a file named by the project ID in the app's files
     * directory; returns null on any read failure.
     */
    private Project getSavedProject(String projectID) {
        ObjectInputStream input = null;
        Project mProject = null;
        try {
            input = new ObjectInputStream(new FileInputStream(new File(
                    new File(getFilesDir(), "") + File.separator
                            + projectID)));
            mProject = (Project) input.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mProject;
    }

    /**
     * Builds an authenticated GET for one project's activity from activityDate to the next day,
     * then starts GetProjectDetails with this service's listener.
     */
    private void getProjectDetailsInfo(String projectID){
        try {

            HttpGet request = new HttpGet();
            //grab the authentication details
            String[] creds = UtilsPrefs.getAuthDetails(this);
            // creds[0] goes out as-is after "Basic", so it must already be the Base64-encoded
            // credentials.
            request.addHeader("Authorization", "Basic " + creds[0]);
            request.addHeader("Accept", "application/json");

            //set the dates
            String startDate = UtilsTime.getFormattedDate(activityDate);
            // Copy so adding a day leaves activityDate alone; day N gives an end of N+1, and the
            // last day of a month rolls into the next month's first.
            Calendar tmpCal = Calendar.getInstance(activityDate.getTimeZone());
            tmpCal.setTime(activityDate.getTime());
            tmpCal.add(Calendar.DAY_OF_MONTH, 1);
            String endDate = UtilsTime.getFormattedDate(tmpCal);

            String theUrl = "";
            try {
                theUrl = "https://" + creds[1] + ".unfuddle.com/api/v1/projects/" +
                        projectID + "/activity.json?" + "start_date=" + startDate +
                        "&end_date=" + endDate + "&formatted=true";
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A URISyntaxException here skips the fetch without moving count, so the next tick
            // tries the same project again.
            request.setURI(new URI(theUrl));

            //execute the Async
            mGetProjectDetails = (GetProjectDetails) new GetProjectDetails(
                    MainApplication.getAppContext(), request, new GetProjectsDetailsListener()).execute();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after each fetch; keeps projects with at least one event, then
     * advances count and fetches the next project. Once every starred project has been fetched,
     * it checks the kept projects and writes them back.
     */
    public class GetProjectsDetailsListener implements ProjectsDetailsInterface<ProjectActivityDetails> {
        @Override
        public void onTaskComplete(ProjectActivityDetails result) {
            if (result.getEvents() != null && result.getEvents().size() >0) {
                //prep for checking
                Project p = new Project();
                // starredProjectIds[count] is the ID that was being fetched, so count must not change
                // before this line; the ID must parse as an integer or Integer.parseInt throws.
                p.setId(Integer.parseInt(starredProjectIds[count]));
                result.setProjectID(p.getId());
                p.setProjectActivityDetails(result);
                mProjectArrListNew.add(p);

            }
            count++;
            if (starredProjectIds.length > count) {
                getProjectDetailsInfo(starredProjectIds[count]);
            }
            if (count == starredProjectIds.length) {
                CheckData(mProjectArrListNew);
                // Written back with the new activity and the saved title, so the next run compares
                // against them. A project with no saved file has no title yet and is left to the
                // project list, which writes its file when it shows it starred.
                for (Project p : mProjectArrListNew) {
                    if (p.getTitle() != null) {
                        UtilsData.SaveProjectFile(PuddleService.this, p, false);
                    }
                }
            }
        }
    }

    /**
     * For each new project, finds the saved project with the same ID and copies its title; when
     * the saved and new numbers of events differ it posts a notification. A starred project whose
     * file is missing (null entry) or holds no activity yet is not notified.
     */
    private void CheckData(ArrayList<Project> mArrListNew) {
        ProjectActivityDetails mNew;
        ProjectActivityDetails mSaved;
        for (int i = 0; i < mArrListNew.size(); i++) {
            mNew = mArrListNew.get(i).getProjectActivityDetails();
            for (int n = 0; n < mProjectArrListSaved.size(); n++) {
                if (mProjectArrListSaved.get(n) == null) {
                    continue;
                }
                mSaved = mProjectArrListSaved.get(n).getProjectActivityDetails();

                if (mNew.getProjectID() == mProjectArrListSaved.get(n).getId()) { //the same project
                    mArrListNew.get(i).setTitle(mProjectArrListSaved.get(n).getTitle());
                    if (mSaved != null && mNew.getEvents().size() != mSaved.getEvents().size()) {
                        postNotification(mArrListNew.get(i));
                    }
                }
            }
        }
    }

    private void postNotification(Project mNew) {
        Intent launchIntent = new Intent(getBaseContext(), ProjectActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Bundle b = new Bundle();
        b.putParcelable("project", mNew);
        launchIntent.putExtras(b);
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
        // ProjectActivity if it is already on top.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String message = "New updates available";
        String item_name = mNew.getTitle();
        try {
            // Failures are only logged, so one bad notification doesn't stop the CheckData loop.
            UtilsNotifications.postNotification(launchIntent, message, item_name, mNew.getId());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
