package ie.bradaria.daesu.puddle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import ie.bradaria.daesu.puddle.AppTestBase;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectActivityDetails;
import ie.bradaria.daesu.puddle.ProjectActivity;
import ie.bradaria.daesu.puddle.ProjectSelectActivity;
import ie.bradaria.daesu.puddle.R;
import ie.bradaria.daesu.puddle.interfaces.ProjectsDetailsInterface;
import ie.bradaria.daesu.puddle.threads.GetProjectDetails;
import ie.bradaria.daesu.puddle.utils.UtilsData;
import ie.bradaria.daesu.puddle.utils.UtilsPrefs;
import ie.bradaria.daesu.puddle.utils.UtilsTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/**
 * PuddleService's round over the starred projects against the API stand-in. Its timer ticks in
 * real time (first after 5 s), so each round takes 5 s or more.
 */
@RunWith(RobolectricTestRunner.class)
public class PuddleServiceTest extends AppTestBase {

    @Before
    public void signIn() {
        storeAccount("secret");
    }

    @Test
    public void changedStarredProjectIsNotifiedAndBothFilesAreRewritten() throws Exception {
        addTicket(102); // gives Lighthouse Web one event today; Harbour App has four in the seed
        star(101, "Harbour App", todaysActivity(101));
        star(102, "Lighthouse Web", todaysActivity(102));
        addTicket(101); // Harbour App changes after its file was saved

        PuddleService service = startService();
        runRound(service);

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Harbour App", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("New updates available", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ProjectActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(101, ((Project) opens.getParcelableExtra("project")).getId());

        // Both written back by the service (it alone sets the activity's project id), keeping the
        // saved titles and holding the activity just fetched.
        Project harbour = savedFile(101);
        assertEquals("Harbour App", harbour.getTitle());
        assertEquals(101, harbour.getProjectActivityDetails().getProjectID());
        assertEquals(5, harbour.getProjectActivityDetails().getEvents().size());
        Project lighthouse = savedFile(102);
        assertEquals("Lighthouse Web", lighthouse.getTitle());
        assertEquals(102, lighthouse.getProjectActivityDetails().getProjectID());
        assertEquals(1, lighthouse.getProjectActivityDetails().getEvents().size());
    }

    @Test
    public void nothingStarredFetchesNothingAndAStarWithoutActivityOrFileIsNotNotified() throws Exception {
        launch(ProjectSelectActivity.class, null);
        // The project list starts the service while nothing is starred.
        PuddleService atStart = (PuddleService) host.services().get(0);

        // Starring in the list writes the project as listed, with no activity yet; 102 is starred
        // with no file at all.
        starInList("Harbour App");
        assertNull(savedFile(101).getProjectActivityDetails());
        UtilsData.SaveStarred(app(), 102);

        PuddleService service = startService();
        runRound(service);

        assertNull(atStart.mGetProjectDetails);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // The next round compares against the activity fetched in this one.
        Project harbour = savedFile(101);
        assertEquals("Harbour App", harbour.getTitle());
        assertEquals(4, harbour.getProjectActivityDetails().getEvents().size());
    }

    @Test
    public void aTickDuringASlowFetchAsksNothingMoreAndEachChangedProjectGetsItsOwnNotification() throws Exception {
        star(101, "Harbour App", todaysActivity(101));
        star(102, "Lighthouse Web", todaysActivity(102));
        addTicket(101);
        addTicket(102);
        // The fetches wait behind this task, so the first one is still pending at the second tick.
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });

        PuddleService service = startService();
        for (int i = 0; i < 750 && service.mGetProjectDetails == null; i++) {
            runFor(20); // the first tick, 5 s after the start
        }
        assertNotNull(service.mGetProjectDetails);
        runFor(7000); // the second tick comes 5 s after the first
        hold.countDown();
        Host.settle();

        // Each fetch done asks for the next project at once.
        assertEquals(2, service.count);
        assertEquals(5, savedFile(101).getProjectActivityDetails().getEvents().size());
        assertEquals(1, savedFile(102).getProjectActivityDetails().getEvents().size());
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            Project opens = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("project");
            assertEquals(opens.getId() == 101 ? "Harbour App" : "Lighthouse Web",
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Runs the looper, where the service's timer posts its ticks, for the given real time. */
    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private PuddleService startService() {
        return Robolectric.buildService(PuddleService.class).create().startCommand(0, 1).get();
    }

    /** Settles the looper while the service's timer ticks, until it has fetched every starred project (30 s at most). */
    private static void runRound(PuddleService service) {
        long end = System.currentTimeMillis() + 30000;
        while (service.count < service.starredProjectIds.length && System.currentTimeMillis() < end) {
            Host.settle();
        }
        assertEquals(service.starredProjectIds.length, service.count);
    }

    /** Stars the project and writes its file holding the given title and activity. */
    private void star(int id, String title, ProjectActivityDetails activity) {
        Project p = new Project();
        p.setId(id);
        p.setTitle(title);
        p.setProjectActivityDetails(activity);
        UtilsData.SaveStarred(app(), id);
        UtilsData.SaveProjectFile(app(), p, false);
    }

    /** Today's activity of the project, fetched as PuddleService fetches it. */
    private ProjectActivityDetails todaysActivity(int id) throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        HttpGet request = new HttpGet("https://demo.unfuddle.com/api/v1/projects/" + id + "/activity.json?start_date="
                + UtilsTime.getFormattedDate(today) + "&end_date=" + UtilsTime.getFormattedDate(tomorrow) + "&formatted=true");
        request.addHeader("Authorization", "Basic " + UtilsPrefs.getAuthDetails(app())[0]);
        request.addHeader("Accept", "application/json");
        final List<ProjectActivityDetails> got = new ArrayList<>();
        new GetProjectDetails(app(), request, new ProjectsDetailsInterface<ProjectActivityDetails>() {
            @Override
            public void onTaskComplete(ProjectActivityDetails result) {
                got.add(result);
            }
        }).execute();
        Host.settle();
        assertNotNull(got.get(0).getEvents());
        return got.get(0);
    }

    /** Creates a ticket on the stand-in, which records an event for it now. */
    private void addTicket(int id) throws Exception {
        HttpPost post = new HttpPost("https://demo.unfuddle.com/api/v1/projects/" + id + "/tickets");
        post.addHeader("Authorization", "Basic " + UtilsPrefs.getAuthDetails(app())[0]);
        post.addHeader("Content-Type", "application/xml");
        post.setEntity(new StringEntity("<ticket><summary>Broken link</summary><priority>3</priority></ticket>"));
        assertEquals(201, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
    }

    private Project savedFile(int id) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), String.valueOf(id))));
        Project p = (Project) in.readObject();
        in.close();
        return p;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Clicks the star on the first shown list row with the given title. */
    private void starInList(String title) {
        CheckBox star = findStar(host.current().getWindow().getDecorView(), title);
        assertNotNull("no row for " + title, star);
        assertFalse(star.isChecked());
        star.performClick();
        Host.settle();
    }

    private static CheckBox findStar(View view, String title) {
        TextView name = view.findViewById(R.id.projectTextView);
        if (view instanceof ViewGroup && view.findViewById(R.id.checkBox) != null && name != null
                && title.equals(name.getText().toString()) && view.getParent() instanceof android.widget.ListView) {
            return view.findViewById(R.id.checkBox);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findStar(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
