/*
 * Tests the project list screen under Robolectric, signed in against the API server the tests talk
 * to. The list shows three tabs, and each project row reads as title, last-updated date and disk
 * usage. Tapping a row opens ProjectActivity with the project as an extra. Each test first shows a
 * tab through tab(), which returns that tab's list, and then reads the laid-out rows with rows().
 * Stars are saved to files named by project id, so the star test reopens the list to check they
 * survive a restart, sorted by latest update.
 */
package ie.bradaria.daesu.puddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonArray;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.fragments.ProjectsListMainFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ProjectSelectTest extends ProjectScreenTestBase {

    /** The list of the tab at position (0 starred, 1 active, 2 archived), after showing that tab. */
    private ListView tab(Activity list, int position) {
        // The page fragment is looked up by the tag "android:switcher:<pager id>:<position>",
        // which FragmentPagerAdapter gives its pages. So the pager is moved to that position and
        // host.follow is run before the lookup.
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewPager);
        pager.setCurrentItem(position);
        host.follow();
        Fragment main = list.getFragmentManager().findFragmentByTag(ProjectsListMainFragment.TAG);
        Fragment page = main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return (ListView) page.getView().findViewById(R.id.mListView);
    }

    /**
     * Overloads the base class's rows(View) for a ListView argument. It reads only the list's
     * child views, the rows laid out on screen, not the adapter's full count. It joins each row's
     * texts with a bare '|' rather than " | ".
     */
    private static List<String> rows(ListView tab) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tab.getChildCount(); i++) {
            rows.add(texts(tab.getChildAt(i)).replace('\n', '|'));
        }
        return rows;
    }

    /**
     * Built from LocalDate.now, so the expected text moves with the day the test runs. The pattern
     * gives the day with no leading zero, the full English month name and a four-digit year.
     */
    private static String updated(int daysAgo) {
        return "Last updated " + LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH));
    }

    /**
     * The cast assumes the row's viewH background is a plain ColorDrawable; any other drawable
     * fails with ClassCastException.
     */
    private int theme(View row) {
        return ((ColorDrawable) row.findViewById(R.id.viewH).getBackground()).getColor();
    }

    /**
     * The row index counts the list's child views on screen, as rows() does.
     */
    private static CheckBox star(ListView tab, int row) {
        return (CheckBox) tab.getChildAt(row).findViewById(R.id.checkBox);
    }

    /**
     * Opens the project list again, as after a restart. Unlike Host it leaves PuddleService
     * unstarted: with projects starred its timer would fetch on real time after the test
     * (PuddleServiceTest tests the service).
     */
    private Activity reopen(Activity list) {
        list.finish();
        Activity again = Robolectric.buildActivity(ProjectSelectActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Host.settle lets the new activity's requests answer before the caller reads its tabs.
        Host.settle();
        return again;
    }

    /** Someone comments on a ticket of the archived project, which makes it the newest updated one. */
    private static void commentOnOldPierSite() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://demo.unfuddle.com/api/v1/projects/103/tickets/1013/comments").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // HTTP Basic credentials: "user:password" Base64-encoded. The password matches the
        // storeAccount("secret") call the test makes, so the server accepts the post.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()));
        c.setRequestProperty("Content-Type", "application/xml");
        try (OutputStream out = c.getOutputStream()) {
            out.write("<comment><body>Still online?</body></comment>".getBytes());
        }
        // A 201 reply shows the comment was created, so the archived project's update time is now
        // today.
        assertEquals(201, c.getResponseCode());
    }

    @Test
    public void listShowsThreeTabsAndOpensATappedProject() {
        storeAccount("secret");
        Activity list = launch(SplashActivity.class, null);

        ViewPager pager = (ViewPager) list.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Starred", "Active", "Archived"), Arrays.asList(
                pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
        // Before anything is starred, the starred tab holds one placeholder row instead of project
        // rows.
        assertEquals(Arrays.asList("No starred projects"), rows(tab(list, 0)));
        ListView archived = tab(list, 2);
        assertEquals(Arrays.asList("Old Pier Site|" + updated(200) + "|Disk usage: 820.00KB"), rows(archived));
        assertEquals(list.getColor(R.color.gray), theme(archived.getChildAt(0)));
        ListView active = tab(list, 1);
        assertEquals(Arrays.asList("Harbour App|" + updated(0) + "|Disk usage: 51.11MB",
                "Lighthouse Web|" + updated(1) + "|Disk usage: 1.50MB"), rows(active));
        assertEquals(list.getColor(R.color.darkblue), theme(active.getChildAt(0)));
        assertEquals(list.getColor(R.color.forestgreen), theme(active.getChildAt(1)));

        // Child 1 of the active tab is Lighthouse Web, so the opened project must have id 102.
        active.getChildAt(1).performClick();
        Activity shown = host.follow();

        assertTrue(shown instanceof ProjectActivity);
        // The project as ProjectActivity gets it on a device: through a Parcel.
        Parcel parcel = Parcel.obtain();
        shown.getIntent().getExtras().writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise the read would start after the written
        // data.
        parcel.setDataPosition(0);
        // Project's class loader is passed so getParcelable can rebuild the Project class from the
        // parcel.
        Bundle extras = parcel.readBundle(Project.class.getClassLoader());
        Project project = extras.getParcelable("project");
        assertEquals(102, project.getId());
        assertEquals("Lighthouse Web", project.getTitle());
        assertEquals("alice", project.getCurrentUser().getUsername());
        assertEquals(102, project.getInvolvement().getProject_id());
        assertEquals("read", project.getInvolvement().getTickets());
    }

    @Test
    public void accountWithoutProjectsShowsEmptyTabs() {
        // Empties the server's project array before the list loads, so every tab can show only its
        // placeholder.
        apiData().add("projects", new JsonArray());
        storeAccount("secret");
        Activity list = launch(SplashActivity.class, null);
        assertEquals(Arrays.asList("No starred projects"), rows(tab(list, 0)));
        assertEquals(Arrays.asList("No active projects"), rows(tab(list, 1)));
    }

    @Test
    public void listIsShownAgainOnReturnFromTheBackStack() {
        storeAccount("secret");
        Activity list = launch(SplashActivity.class, null);
        // Covers the list with an empty fragment on the back stack, then pops it, to check the
        // pager and rows come back without a fresh load.
        list.getFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        host.follow();
        list.getFragmentManager().popBackStack();
        host.follow();

        assertEquals(View.VISIBLE, list.findViewById(R.id.pagerTabStrip).getVisibility());
        assertFalse(list.findViewById(R.id.progressBar).isShown());
        assertEquals(2, rows(tab(list, 1)).size());
    }

    @Test
    public void starsAreKeptAcrossRestartsNewestFirst() throws Exception {
        storeAccount("secret");
        Activity list = launch(SplashActivity.class, null);
        // Stars Lighthouse Web (active row 1) and Old Pier Site (archived row 0).
        star(tab(list, 1), 1).performClick();
        star(tab(list, 2), 0).performClick();
        assertEquals(2, rows(tab(list, 0)).size());
        // A starred project is written as a serialized Project in a file named by its id. 103 is
        // Old Pier Site, 102 Lighthouse Web, and 101 was never starred.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), "103")))) {
            Project saved = (Project) in.readObject();
            assertEquals("Old Pier Site", saved.getTitle());
            assertEquals("alice", saved.getCurrentUser().getUsername());
        }
        assertTrue(new File(app().getFilesDir(), "102").exists());
        assertFalse(new File(app().getFilesDir(), "101").exists());
        commentOnOldPierSite();

        list = reopen(list);
        ListView starred = tab(list, 0);
        List<String> rows = rows(starred);
        assertEquals(2, rows.size());
        // After the new comment, Old Pier Site's update date is today, which puts it ahead of
        // Lighthouse Web in the starred tab.
        assertTrue(rows.get(0), rows.get(0).startsWith("Old Pier Site|" + updated(0)));
        assertTrue(rows.get(1), rows.get(1).startsWith("Lighthouse Web|"));
        assertTrue(star(starred, 0).isChecked() && star(starred, 1).isChecked());
        assertFalse(star(tab(list, 1), 0).isChecked());
        // Unstarring Old Pier Site must survive the next reopen, leaving only Lighthouse Web
        // starred.
        star(starred, 0).performClick();

        list = reopen(list);
        assertEquals(1, rows(tab(list, 0)).size());
        assertTrue(rows(tab(list, 0)).get(0).startsWith("Lighthouse Web|"));
        assertFalse(star(tab(list, 2), 0).isChecked());
        assertTrue(star(tab(list, 1), 1).isChecked());
    }
}
