package ie.bradaria.daesu.puddle;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;

import ie.bradaria.daesu.puddle.utils.Utils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest extends ProjectScreenTestBase {

    private static int titleColour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.txtTitle).getBackground()).getColor();
    }

    private static String day(int fromToday) {
        return DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH).format(LocalDate.now().plusDays(fromToday));
    }

    @Test
    public void recentActivityGroupsUpdatesPerTicketAndRepository() {
        Activity project = openProject("Harbour App");
        assertTrue(project instanceof ProjectActivity);
        assertEquals(asList("Tickets and Milestones", "Repositories"), tabs(project));

        View general = page(project, 0);
        List<String> rows = rows(general);
        // Five tickets, newest event first, then one row per milestone event. Titles lead with the
        // ticket's number, as the ticket screen does.
        assertEquals(rows.toString(), 7, rows.size());
        List<String> titles = new ArrayList<>();
        for (String row : rows.subList(0, 5)) {
            titles.add(row.split(" \\| ")[0]);
        }
        assertEquals(asList("8 : List scrolling is slow", "1 : Crash when opening settings", "2 : Sync stops after network change",
                "5 : Login fails with a long password", "4 : Typo on the about screen"), titles);
        String crash = texts(row(general, "Crash when opening settings")).replace("\n", " | ");
        assertTrue(crash, crash.contains("Alice Walsh | Found it: the fragment is restored before its view. Fix on the way."));
        assertTrue(crash, crash.contains("Carol Byrne | I can reproduce this on Android 14 every time."));
        String typo = texts(row(general, "Typo on the about screen")).replace("\n", " | ");
        assertTrue(typo, typo.matches(".*Status changed to resolved at \\d\\d:\\d\\d \\| bob \\| Changed status, resolution"));
        assertEquals(asList("Alpha | Milestone completed | Alice Walsh | Alpha is done.", "Prototype | Milestone archived | bob"),
                rows.subList(5, 7));
        assertEquals(Color.parseColor(Utils.getPriorityColour(4)), titleColour(row(general, "Sync stops after network change")));
        assertEquals(Color.parseColor(Utils.getPriorityColour(1)), titleColour(row(general, "Typo on the about screen")));

        List<String> repos = new ArrayList<>();
        for (String r : rows(page(project, 1))) {
            repos.add(r.replaceAll("Committed at \\d\\d:\\d\\d", "Committed"));
        }
        Collections.sort(repos);
        assertEquals(asList(
                "harbour-android | Committed | Carol Byrne | Bump the version to 0.9.2 | Committed | Alice Walsh | Restore the settings view before its fragment (#1)",
                "harbour-sync | Committed | Bob Nolan | Retry the sync after a connectivity change"), repos);

        click(row(page(project, 0), "List scrolling is slow"));
        Activity ticket = host.follow();
        assertTrue(ticket instanceof TicketActivity);
        assertEquals(1008L, ticket.getIntent().getLongExtra("ticket_number", 0));
        assertTrue(texts(ticket.getWindow().getDecorView()).contains("8 : List scrolling is slow"));
    }

    @Test
    public void projectScreenKeepsItsProjectWhenRecreated() {
        ActivityController<ProjectActivity> screen =
                Robolectric.buildActivity(ProjectActivity.class, openProject("Harbour App").getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.settle();

        screen.recreate();
        Host.settle();
        assertEquals("Harbour App", ((TextView) screen.get().getActionBar().getCustomView()
                .findViewById(R.id.txtActionBar)).getText().toString());
        assertEquals(7, rows(page(screen.get(), 0)).size());
    }

    @Test
    public void projectWithoutActivityShowsTheNoActivityRow() {
        Iterator<JsonElement> events = apiData().getAsJsonArray("events").iterator();
        while (events.hasNext()) {
            if (events.next().getAsJsonObject().get("project_id").getAsLong() == 103) {
                events.remove();
            }
        }
        Activity project = openProject("Old Pier Site");

        assertEquals(singletonList("No recent activity"), rows(page(project, 0)));
        assertEquals(0, rows(page(project, 1)).size());
    }

    @Test
    public void milestonesShowTheirDueTextsReloadAndOpen() {
        Activity project = drawer(openProject("Harbour App"), 1);
        assertEquals(asList("Current", "Completed", "Archived"), tabs(project));

        View current = page(project, 0);
        List<String> rows = rows(current);
        assertEquals(3, rows.size());
        assertEquals("Backlog | No description | Ongoing", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Release 1\\.0 \\| First store release \\| Was due \\d days ago"));
        TextView overdue = row(current, "Release 1.0").findViewById(R.id.txtDueOn);
        assertEquals(app().getColor(R.color.red), overdue.getCurrentTextColor());
        assertTrue(rows.get(2), rows.get(2).matches("Beta 2 \\| Second public beta \\| Due in \\d days?"));
        assertEquals(asList("Prototype | Throw-away prototype | Last updated " + day(-10),
                "Alpha | Internal alpha | Last updated " + day(-2)), rows(page(project, 1)));
        assertEquals(singletonList("Prototype | Throw-away prototype | Last updated " + day(-10)), rows(page(project, 2)));

        apiData().getAsJsonArray("milestones").get(2).getAsJsonObject().addProperty("title", "Someday");
        current = page(project, 0);
        pullDown(current);
        assertEquals("Someday | No description | Ongoing", rows(current).get(0));

        click(row(current, "Beta 2"));
        Activity milestone = host.follow();
        assertTrue(milestone instanceof MileStoneActivity);
        assertEquals("Beta 2", milestone.getActionBar().getTitle());

        Activity other = drawer(openProject("Lighthouse Web"), 1);
        assertEquals(singletonList("Launch | Site launch | Due on " + day(12)), rows(page(other, 0)));
    }

    private static final List<String> UNASSIGNED = asList("4 : Typo on the about screen | Status: Resolved | Priority: Lowest",
            "8 : List scrolling is slow | Status: New | Priority: Normal");

    @Test
    public void ticketTabsFilterByTheirSpinnersAndOpenTickets() {
        Activity project = drawer(openProject("Harbour App"), 2);
        assertEquals(asList("By Assignee", "By Milestone", "By Component"), tabs(project));

        View byAssignee = page(project, 0);
        assertEquals(asList("1 : Crash when opening settings | Status: New | Priority: Highest",
                "5 : Login fails with a long password | Status: Reopened | Priority: High"), rows(byAssignee));
        select(byAssignee, R.id.ticket_status, "Closed");
        assertEquals(singletonList("No tickets"), rows(byAssignee));
        select(byAssignee, R.id.assignee_spinner, "bob");
        assertEquals(singletonList("7 : Clean up the prototype code | Status: Closed | Priority: Low"), rows(byAssignee));
        select(byAssignee, R.id.assignee_spinner, "None");
        select(byAssignee, R.id.ticket_status, "All Active");
        assertEquals(UNASSIGNED, rows(byAssignee));
        pullDown(byAssignee);
        assertEquals(UNASSIGNED, rows(byAssignee));

        View byMilestone = page(project, 1);
        select(byMilestone, R.id.milestone_spinner, "Beta 2");
        assertEquals(asList("1 : Crash when opening settings | Status: New | Priority: Highest",
                "2 : Sync stops after network change | Status: Accepted | Priority: High"), rows(byMilestone));
        select(byMilestone, R.id.ticket_status, "Accepted");
        assertEquals(singletonList("2 : Sync stops after network change | Status: Accepted | Priority: High"), rows(byMilestone));
        select(byMilestone, R.id.ticket_status, "Closed");
        assertEquals(singletonList("No tickets"), rows(byMilestone));

        View byComponent = page(project, 2);
        assertEquals(4, rows(byComponent).size());
        select(byComponent, R.id.component_spinner, "Docs");
        assertEquals(singletonList("4 : Typo on the about screen | Status: Resolved | Priority: Lowest"), rows(byComponent));
        select(byComponent, R.id.ticket_status, "Closed");
        assertEquals(singletonList("6 : Write the user guide | Status: Closed | Priority: Normal"), rows(byComponent));

        click(row(byComponent, "6 : Write the user guide"));
        Activity ticket = host.follow();
        assertTrue(ticket instanceof TicketActivity);
        assertEquals(1006L, ticket.getIntent().getLongExtra("ticket_number", 0));
        host.back();

        // Tickets "manage" on 101: the add action opens the new-ticket form (TicketTest checks "read").
        assertNotNull(shadowOf(project).getOptionsMenu().findItem(R.id.action_add_new_ticket));
        shadowOf(project).clickMenuItem(R.id.action_add_new_ticket);
        assertTrue(host.follow() instanceof TicketCreateActivity);
    }

    @Test
    public void ticketTabsListTicketsBeforeThePeopleAndComponentsLoad() {
        Activity project = openProject("Harbour App");
        project(project).setPeople(null);
        project(project).setComponents(null);
        drawer(project, 2);

        // No assignee to choose: the status filter alone lists the active unassigned tickets.
        assertEquals(UNASSIGNED, rows(page(project, 0)));
        View byComponent = page(project, 2);
        assertEquals(1, ((Spinner) byComponent.findViewById(R.id.component_spinner)).getCount());
        assertEquals(6, rows(byComponent).size());
    }

    @Test
    public void leavingTheTicketsWhileTheyLoadDropsTheirRequests() {
        Activity project = openProject("Harbour App");
        CountDownLatch held = holdRequests();
        drawerNow(project, 2);
        View left = project.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        drawerNow(project, 1);
        held.countDown();
        Host.settle();
        // The tickets no longer reach the screen that was left.
        assertEquals(View.VISIBLE, left.findViewById(R.id.progressBar).getVisibility());

        // The component tab, opened with no tickets at hand, asks for them from both spinners.
        drawer(project, 2);
        project(project).setTickets(null);
        held = holdRequests();
        ViewPager pager = project.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        drawerNow(project, 1);
        held.countDown();
        Host.settle();
        assertEquals(asList("Current", "Completed", "Archived"), tabs(project));
    }
}
