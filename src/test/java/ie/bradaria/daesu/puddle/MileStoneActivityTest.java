package ie.bradaria.daesu.puddle;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MileStoneActivityTest extends ProjectScreenTestBase {

    private static final String CRASH = "1 : Crash when opening settings | Status: New | Priority: Highest";
    private static final String SYNC = "2 : Sync stops after network change | Status: Accepted | Priority: High";

    @Test
    public void milestoneTicketsByAssigneeAndByComponentWithTheStatusFilter() {
        Activity project = drawer(openProject("Harbour App"), 1);
        click(row(page(project, 0), "Beta 2"));
        Activity milestone = host.follow();
        assertTrue(milestone instanceof MileStoneActivity);
        assertEquals(asList("By Assignee", "By Component"), tabs(milestone));

        // The signed-in user is preselected.
        View byAssignee = page(milestone, 0);
        assertEquals(singletonList(CRASH), rows(byAssignee));
        select(byAssignee, R.id.assignee_spinner, "Carol Byrne");
        assertEquals(singletonList(SYNC), rows(byAssignee));
        select(byAssignee, R.id.ticket_status, "New");
        assertEquals(singletonList("No tickets"), rows(byAssignee));

        // The first component is preselected.
        View byComponent = page(milestone, 1);
        assertEquals(singletonList(CRASH), rows(byComponent));
        select(byComponent, R.id.component_spinner, "Sync service");
        assertEquals(singletonList(SYNC), rows(byComponent));
        select(byComponent, R.id.ticket_status, "Resolved");
        assertEquals(singletonList("No tickets"), rows(byComponent));
        select(byComponent, R.id.ticket_status, "Accepted");

        // Pulled down, each tab lists the tickets as the server now holds them.
        for (JsonElement t : apiData().getAsJsonArray("tickets")) {
            if (t.getAsJsonObject().get("id").getAsLong() == 1002) {
                t.getAsJsonObject().addProperty("status", "new");
            }
        }
        String syncNew = SYNC.replace("Accepted", "New");
        pullDown(byAssignee);
        assertEquals(singletonList(syncNew), rows(byAssignee));
        select(byComponent, R.id.ticket_status, "New");
        pullDown(byComponent);
        assertEquals(singletonList(syncNew), rows(byComponent));

        click(row(byComponent, "Sync stops after network change"));
        Activity ticket = host.follow();
        assertTrue(ticket instanceof TicketActivity);
        assertEquals(1002L, ticket.getIntent().getLongExtra("ticket_number", 0));
    }

    @Test
    public void ticketsShowOnceAfterLeavingMidLoadAndAfterRecreation() {
        Activity project = drawer(openProject("Harbour App"), 1);
        click(row(page(project, 0), "Beta 2"));
        ActivityController<MileStoneActivity> screen;
        // Left (state saved, stopped) while its load runs; the load ends, then the user returns.
        CountDownLatch held = holdRequests();
        screen = Robolectric.buildActivity(MileStoneActivity.class, host.follow().getIntent()).setup();
        screen.pause().saveInstanceState(new Bundle()).stop();
        held.countDown();
        Host.settle();
        screen.restart().start().resume();
        Host.settle();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.content_frame)).getChildCount());

        // Rotated: the restored fragment and the new load's are not stacked.
        screen.recreate();
        Host.settle();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.content_frame)).getChildCount());
        assertEquals(singletonList(CRASH), rows(page(screen.get(), 0)));
    }

    @Test
    public void milestoneOpenedBeforeItsTicketsAndComponentsLoadShowsItsTabs() {
        Activity project = drawer(openProject("Harbour App"), 1);
        project(project).setComponents(null);
        JsonArray milestones = apiData().getAsJsonArray("milestones");
        JsonElement beta = milestones.remove(0);
        click(row(page(project, 0), "Beta 2"));
        Activity milestone = host.follow();

        assertEquals(asList("By Assignee", "By Component"), tabs(milestone));
        assertEquals(View.GONE, milestone.getFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.progressBar).getVisibility());
        assertEquals(singletonList("No tickets"), rows(page(milestone, 1)));
        milestones.add(beta);
        View byAssignee = page(milestone, 0);
        pullDown(byAssignee);
        assertEquals(singletonList(CRASH), rows(byAssignee));
    }

    @Test
    public void milestoneOpenedBeforeThePeopleLoadStillFiltersByStatus() {
        Activity project = drawer(openProject("Harbour App"), 1);
        project(project).setPeople(null);
        click(row(page(project, 0), "Beta 2"));
        View byAssignee = page(host.follow(), 0);

        // No assignee to choose: the status filter alone lists the unassigned tickets, none here.
        select(byAssignee, R.id.ticket_status, "Accepted");
        assertEquals(singletonList("No tickets"), rows(byAssignee));
    }
}
