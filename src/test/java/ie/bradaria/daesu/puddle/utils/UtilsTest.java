/*
 * Robolectric tests of the app's helpers: relative time wording, the ad interval check against a
 * time saved in preferences, grouping of project events into update rows, the project date sort
 * and the ticket manage permission. Model objects are built by parsing JSON with Gson, which
 * accepts the unquoted names and single-quoted strings used here.
 */
package ie.bradaria.daesu.puddle.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import ie.bradaria.daesu.puddle.DataModels.Projects.Event;
import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectInvolvements;
import ie.bradaria.daesu.puddle.DataModels.Projects.Update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Durations in milliseconds, the unit the TimeAgo inputs below are given in; DAY works out to
     * 86,400,000.
     */
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private final Gson gson = new Gson();

    @Test
    public void timeAgoWordsTheLargestWholeUnit() {
        // Cases come in pairs one millisecond below and exactly at a unit's edge, so the expected
        // wording switches right at the edge and counts round down: 30*DAY-1 is just under 30
        // days, or 4 whole weeks; 365*DAY-1 is 12 whole 30-day months; 3*DAY-1 in the future reads
        // as 2 days.
        assertEquals("just now", TimeAgo.toRelative(MINUTE - 1));
        assertEquals("1 minute ago", TimeAgo.toRelative(MINUTE));
        assertEquals("59 minutes ago", TimeAgo.toRelative(HOUR - 1));
        assertEquals("1 hour ago", TimeAgo.toRelative(HOUR));
        assertEquals("23 hours ago", TimeAgo.toRelative(DAY - 1));
        assertEquals("6 days ago", TimeAgo.toRelative(7 * DAY - 1));
        assertEquals("1 week ago", TimeAgo.toRelative(7 * DAY));
        assertEquals("4 weeks ago", TimeAgo.toRelative(30 * DAY - 1));
        assertEquals("1 month ago", TimeAgo.toRelative(30 * DAY));
        assertEquals("12 months ago", TimeAgo.toRelative(365 * DAY - 1));
        assertEquals("2 years ago", TimeAgo.toRelative(730 * DAY));
        assertEquals("less than a minute", TimeAgo.toRelativeFuture(MINUTE - 1));
        assertEquals("1 minute", TimeAgo.toRelativeFuture(MINUTE));
        assertEquals("2 days", TimeAgo.toRelativeFuture(3 * DAY - 1));
    }

    @Test
    public void adIntervalPassesOnlyWhenStrictlyLonger() {
        Context c = RuntimeEnvironment.getApplication();
        // No ad time has been saved yet at this point, and the check is expected to pass.
        assertTrue(UtilsTime.hasIntervalPassed(c, 1700000000L, 4));
        UtilsPrefs.saveAdTime(c, 1700000000L);
        // The gap from the saved time is 4, equal to the interval, which is not enough; a gap of 5
        // in the next line passes.
        assertFalse(UtilsTime.hasIntervalPassed(c, 1700000004L, 4));
        assertTrue(UtilsTime.hasIntervalPassed(c, 1700000005L, 4));
    }

    /**
     * The JSON carries no type field, so the type is set after parsing to route the event as a
     * ticket, changeset, comment or milestone.
     */
    private Event event(int type, String json) {
        Event e = gson.fromJson(json, Event.class);
        e.setType(type);
        return e;
    }

    @Test
    public void eventsGroupPerTicketAndEachMilestoneEventKeepsItsOwnRow() {
        // Ticket numbers above 127 arrive as distinct Long objects.
        Event created = event(Constants.Ticket, "{person_id: 12, summary: 'Created', description: 'First text', ticket_number: 300,"
                + " ticket: {id: 9300, number: 300, priority: 4, summary: 'Big ticket'}}");
        // Has no ticket or milestone; the expected count of four rows shows it yields none.
        Event commit = event(Constants.ChangeSet, "{summary: 'Commit', repository_title: 'repo'}");
        Event other = event(Constants.Comment, "{person_id: 11, ticket_number: 301, ticket_summary: 'Other',"
                + " comment: {id: 5, parent_id: 9301, body: 'On another ticket'}}");
        Event comment = event(Constants.Comment, "{person_id: 13, summary: 'Commented', ticket_number: 300, ticket_summary: 'Big ticket',"
                + " comment: {id: 6, parent_id: 9300, body: 'A reply'}}");
        Event done = event(Constants.MileStone, "{person_id: 11, summary: 'Milestone completed', description: 'Done', milestone: {id: 1, title: 'Alpha'}}");
        Event archived = event(Constants.MileStone, "{person_id: 12, summary: 'Milestone archived', milestone: {id: 2, title: 'Beta'}}");

        // Six events in: two on ticket 300, one on ticket 301, two milestones and the changeset.
        ArrayList<Update> updates = UtilsData.sortGeneralEvents(
                new ArrayList<>(Arrays.asList(created, commit, other, comment, done, archived)));

        // Rows keep the order in which their ticket or milestone first appears: ticket 300, ticket
        // 301, Alpha, Beta.
        assertEquals(4, updates.size());
        Update big = updates.get(0);
        // The row id is the ticket id 9300, not the number 300; the comment's parent_id 9300 is
        // what joins it to this row.
        assertEquals(9300, big.getId());
        assertEquals(4, big.getPriority());
        assertEquals("Big ticket", big.getTicket_title());
        assertEquals(2, big.getComments().size());
        // Index 0 is the entry from the created event, so the reply is second.
        assertEquals("A reply", big.getComments().get(1).getComment());
        assertEquals(13, big.getComments().get(1).getPerson_id());
        assertEquals(2, big.getStatus_changes().size());
        // The other comment's parent_id 9301 gives that row its id.
        assertEquals(9301, updates.get(1).getId());
        assertEquals(1, updates.get(1).getComments().size());
        assertEquals("Alpha", updates.get(2).getMileStone().getTitle());
        assertEquals(1, updates.get(2).getStatus_changes().size());
        assertEquals("Beta", updates.get(3).getMileStone().getTitle());
        assertEquals("Milestone archived", updates.get(3).getStatus_changes().get(0).getStatus());
    }

    @Test
    public void projectsSortNewestFirstAndOnesWithoutUpdatedAtLast() {
        Project older = gson.fromJson("{id: 1, updated_at: '2024-01-05T10:00:00Z'}", Project.class);
        Project undated = gson.fromJson("{id: 2}", Project.class);
        Project newer = gson.fromJson("{id: 3, updated_at: '2024-03-05T10:00:00Z'}", Project.class);
        ArrayList<Project> projects = new ArrayList<>(Arrays.asList(older, undated, newer));
        // As the project list sorts them.
        Collections.sort(projects, new UtilsData.DateComparison());
        // The newer March date comes before January, and the project with no updated_at goes last.
        assertEquals(Arrays.asList(newer, older, undated), projects);
    }

    @Test
    public void ticketManagePermissionComesFromTheInvolvementOrAdministrator() {
        Project p = new Project();
        // No current user and no involvement, so no permission.
        assertFalse(UtilsPermission.hasPermission(p, "ticket", "manage"));
        p.setCurrentUser(gson.fromJson("{is_administrator: true}", PeopleDetails.class));
        // An administrator is granted manage without any involvement.
        assertTrue(UtilsPermission.hasPermission(p, "ticket", "manage"));
        p.setCurrentUser(gson.fromJson("{is_administrator: false}", PeopleDetails.class));
        assertFalse(UtilsPermission.hasPermission(p, "ticket", "manage"));
        p.setInvolvement(gson.fromJson("{tickets: 'manage', milestones: 'read'}", ProjectInvolvements.class));
        // The involvement's tickets value 'manage' grants it for "ticket", while milestones 'read'
        // does not grant manage for "milestone".
        assertTrue(UtilsPermission.hasPermission(p, "ticket", "manage"));
        assertFalse(UtilsPermission.hasPermission(p, "milestone", "manage"));
    }
}
