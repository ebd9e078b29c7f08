/*
 * Drives the ticket screens in Robolectric against a local API and checks both what is shown and
 * what the server then holds, by reading it back through api(). Each test opens a project with
 * openProject(...). That call sets ProjectActivity.mProject, and openTicket relies on it. Screens
 * started by clicks or menu items are picked up with host.follow(). A refused request is made by
 * storing a wrong password with storeAccount("changed"), then restoring it with
 * storeAccount("secret") before the request that should succeed. Helpers read text, spinner
 * selections, menus and the latest toast.
 */
package ie.bradaria.daesu.puddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;


import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/**
 * The ticket screens against the API stand-in: viewing a ticket with its comments, commenting,
 * creating a ticket (from the tickets tab and from a milestone) and editing one. The project is
 * opened as a user would, from the project list, so it carries the people, milestones, components
 * and statuses ProjectActivity fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest extends ProjectScreenTestBase {

    /**
     * Matches the age text of a fresh comment, such as "just now", "1 hour ago" or "12 minutes
     * ago".
     */
    private static final String AGO = "just now|\\d+ (minute|hour)s? ago";

    // ------------------------------------------------------------------ jobs

    @Test
    public void ticketFromTheTicketsTabShowsItsFieldsAndCommentsNewestFirst() {
        // Drawer index 2 opens the tickets tab; index 1 opens the milestones list (see the
        // milestone test).
        Activity tickets = drawer(openProject("Harbour App"), 2);
        click(tickets, "1 : Crash when opening settings");
        // host.follow() returns the screen that the row click started.
        Activity ticket = host.follow();

        assertTrue(ticket instanceof TicketActivity);
        TextView title = ticket.findViewById(R.id.txtTitle);
        assertEquals("1 : Crash when opening settings", title.getText().toString());
        // The title's background colour is checked as an exact ARGB value, so the title must keep
        // a ColorDrawable background.
        assertEquals(Color.parseColor("#FFB0B0"), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals("The app closes when Settings is opened after rotating the phone.", text(ticket, R.id.txt_description));
        assertEquals("Highest", text(ticket, R.id.txt_priority));
        assertEquals("New", text(ticket, R.id.txt_status));
        assertEquals("Beta 2", text(ticket, R.id.txt_milestone));
        assertEquals("Android client", text(ticket, R.id.txt_component));
        assertEquals("Alice Walsh", text(ticket, R.id.txt_assigned));
        assertEquals("Carol Byrne", text(ticket, R.id.txt_author));

        ListView comments = ticket.findViewById(R.id.list);
        // Ticket 1001 has two comments; row 0 must be the newer one, so the adapter lists comments
        // newest first.
        assertEquals(2, comments.getAdapter().getCount());
        View newest = comments.getAdapter().getView(0, null, comments);
        assertEquals("Alice Walsh", text(newest, R.id.txt_author));
        // The actual text is passed as the assertion message, so a failed match shows what was
        // displayed.
        assertTrue(text(newest, R.id.txtCreatedAt), text(newest, R.id.txtCreatedAt).matches(AGO));
        assertTrue(text(newest, R.id.txtComment).startsWith("Found it"));
        View oldest = comments.getAdapter().getView(1, null, comments);
        assertEquals("Carol Byrne", text(oldest, R.id.txt_author));
        // Accepts "1 day ago" or "2 days ago", which leaves room for where the test clock falls
        // relative to the seeded time.
        assertTrue(text(oldest, R.id.txtCreatedAt), text(oldest, R.id.txtCreatedAt).matches("[12] days? ago"));

        // A ticket without milestone or assignee, reported by someone without a first name.
        Activity other = openTicket(1004);
        // The title is the ticket number (4 for id 1004), then " : ", then the summary.
        assertEquals("4 : Typo on the about screen", text(other, R.id.txtTitle));
        assertEquals("None", text(other, R.id.txt_milestone));
        assertEquals("None", text(other, R.id.txt_assigned));
        // With no first name the author falls back to the user name "bob".
        assertEquals("bob", text(other, R.id.txt_author));
        // A ticket without comments gives an empty adapter rather than no adapter.
        assertEquals(0, ((ListView) other.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void commentIsPostedLockedUntilTheAnswerThenShownFirst() {
        openProject("Harbour App");
        Activity ticket = openTicket(1001);
        // Markup, an ampersand and characters beyond Latin-1 check that the body reaches the
        // server and the list unescaped and unchanged.
        String body = "Fixed in <b>build 9</b> & tested \u2713 \u20ac0";
        EditText box = ticket.findViewById(R.id.editText_comment);
        box.setText(body);
        ticket.findViewById(R.id.post_button).performClick();

        // These are checked before host.follow(), while the post is still unanswered, so the form
        // must be locked as soon as Post is clicked.
        assertFalse(ticket.findViewById(R.id.post_button).isEnabled());
        assertFalse(ticket.findViewById(R.id.clear_button).isEnabled());
        assertFalse(box.isEnabled());

        host.follow();
        JsonArray onServer = api("projects/101/tickets/1001.json?comments=true").getAsJsonObject().getAsJsonArray("comments");
        // The comment just posted is the last one in the server's list, even though the screen
        // shows it first.
        JsonObject posted = onServer.get(onServer.size() - 1).getAsJsonObject();
        assertEquals(body, posted.get("body").getAsString());
        // 11 is the signed-in user, shown as "Alice Walsh"; the same id is the reporter and
        // default assignee in the creation tests.
        assertEquals(11, posted.get("author_id").getAsInt());
        assertTrue(box.isEnabled() && ticket.findViewById(R.id.post_button).isEnabled());
        // After success the box is cleared and unlocked, so a second post does not resend the same
        // text.
        assertEquals("", box.getText().toString());
        ListView comments = ticket.findViewById(R.id.list);
        assertEquals(3, comments.getAdapter().getCount());
        View first = comments.getAdapter().getView(0, null, comments);
        assertEquals(body, text(first, R.id.txtComment));
        assertEquals("Alice Walsh", text(first, R.id.txt_author));
        assertEquals("just now", text(first, R.id.txtCreatedAt));
    }

    @Test
    public void leavingBeforeTheCommentIsPostedStillPostsIt() {
        openProject("Harbour App");
        Activity ticket = openTicket(1002);
        ((EditText) ticket.findViewById(R.id.editText_comment)).setText("On the train too");
        ticket.findViewById(R.id.post_button).performClick();
        // Leaving before host.follow() means the request must finish even after its screen has
        // gone; the server check below proves it did.
        host.back();

        JsonArray onServer = api("projects/101/tickets/1002.json?comments=true").getAsJsonObject().getAsJsonArray("comments");
        assertEquals("On the train too", onServer.get(onServer.size() - 1).getAsJsonObject().get("body").getAsString());
    }

    @Test
    public void ticketCreatedFromTheTicketsTabWithTheChosenValues() {
        Activity tickets = drawer(openProject("Harbour App"), 2);
        // Selecting through onMenuItemSelected with the options-panel feature goes the same way as
        // a tap in the action bar.
        tickets.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(tickets, R.id.action_add_new_ticket));
        Activity form = host.follow();
        assertTrue(form instanceof TicketCreateActivity);

        ((EditText) form.findViewById(R.id.txtTitle)).setText("Map <pins> & labels overlap");
        ((EditText) form.findViewById(R.id.txt_description)).setText("Seen on small screens.");
        // Each label maps to a server id, checked below: Beta 2 is 301, Sync service 202, High 4,
        // Carol Byrne 13.
        select(form.getWindow().getDecorView(), R.id.milestone_spinner, "Beta 2");
        select(form.getWindow().getDecorView(), R.id.ticket_component, "Sync service");
        select(form.getWindow().getDecorView(), R.id.priority_spinner, "High");
        select(form.getWindow().getDecorView(), R.id.ticket_assignee, "Carol Byrne");

        // Refused (the password was changed elsewhere): the error with the status line, the form
        // usable again and nothing created.
        storeAccount("changed");
        form.findViewById(R.id.post_button).performClick();
        // The form is locked while the refused request is pending, and unlocked again after the
        // error.
        assertFalse(form.findViewById(R.id.txtTitle).isEnabled());
        host.follow();
        // The toast carries the server's status line after the fixed prefix.
        assertEquals("The server refused the request: HTTP/1.1 401 Unauthorized", toast());
        assertTrue(form.findViewById(R.id.txtTitle).isEnabled());
        storeAccount("secret");
        // Still 8 tickets, so nothing was created; the successful post below therefore becomes
        // number 9.
        assertEquals(8, api("projects/101/tickets.json").getAsJsonArray().size());

        form.findViewById(R.id.post_button).performClick();
        host.follow();
        assertEquals("Ticket created", toast());
        // by_number/9 answers with an array, so the single match is taken at index 0.
        JsonObject created = api("projects/101/tickets/by_number/9.json").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Map <pins> & labels overlap", created.get("summary").getAsString());
        assertEquals("Seen on small screens.", created.get("description").getAsString());
        assertEquals(301, created.get("milestone_id").getAsInt());
        assertEquals(202, created.get("component_id").getAsInt());
        assertEquals(4, created.get("priority").getAsInt());
        assertEquals(13, created.get("assignee_id").getAsInt());
        // The reporter is the signed-in user, which the form does not expose as a choice.
        assertEquals(11, created.get("reporter_id").getAsInt());
    }

    @Test
    public void ticketCreatedFromAMilestoneHasItAndTheUserPreselected() {
        Activity milestones = drawer(openProject("Harbour App"), 1);
        click(milestones, "Release 1.0");
        Activity milestone = host.follow();
        assertTrue(milestone instanceof MileStoneActivity);
        milestone.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(milestone, R.id.action_add_new_ticket));
        Activity form = host.follow();

        // The milestone comes from the screen the form was opened from, the assignee is the
        // signed-in user, and the priority defaults to Normal, which is sent as 3.
        assertEquals("Release 1.0", selected(form, R.id.milestone_spinner));
        assertEquals("Alice Walsh", selected(form, R.id.ticket_assignee));
        assertEquals("Normal", selected(form, R.id.priority_spinner));
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Check the release notes");
        form.findViewById(R.id.post_button).performClick();
        host.follow();

        assertEquals("Ticket created", toast());
        JsonObject created = api("projects/101/tickets/by_number/9.json").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Check the release notes", created.get("summary").getAsString());
        // Release 1.0 is milestone 302; Beta 2 in the tickets-tab test is 301.
        assertEquals(302, created.get("milestone_id").getAsInt());
        assertEquals(11, created.get("assignee_id").getAsInt());
        assertEquals(3, created.get("priority").getAsInt());
    }

    @Test
    public void editedTicketIsUpdatedOnTheServerAndShownOnReturn() {
        openProject("Harbour App");
        Activity ticket = openTicket(1001);
        ticket.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(ticket, R.id.action_edit_ticket));
        Activity form = host.follow();
        assertTrue(form instanceof TicketEditActivity);
        // On a device the ticket reaches the form parcelled, its comments and description format too.
        Parcel parcel = Parcel.obtain();
        form.getIntent().getExtras().writeToParcel(parcel, 0);
        // Rewinds the parcel to the start; without this the read would begin where writing ended.
        parcel.setDataPosition(0);
        // The class loader of TicketAllDetails is needed for getParcelable to rebuild the app's
        // own class from the parcel.
        TicketAllDetails sent = parcel.readBundle(TicketAllDetails.class.getClassLoader()).getParcelable("ticket");
        assertEquals("markdown", sent.getDescription_format());
        assertEquals(2, sent.getComments().size());
        assertEquals("Crash when opening settings", text(form, R.id.txtTitle));
        assertEquals("The app closes when Settings is opened after rotating the phone.", text(form, R.id.txt_description));
        // Spinners are preset from the ticket: the server status "new" is shown as "New", and
        // priority "Highest".
        assertEquals("New", selected(form, R.id.ticket_status));
        assertEquals("Highest", selected(form, R.id.priority_spinner));
        assertEquals("Alice Walsh", selected(form, R.id.ticket_assignee));
        assertEquals("Android client", selected(form, R.id.ticket_component));

        ((EditText) form.findViewById(R.id.txtTitle)).setText("Crash & burn in <settings>");
        ((EditText) form.findViewById(R.id.txt_description)).setText("Only after rotating.");
        select(form.getWindow().getDecorView(), R.id.ticket_status, "Accepted");
        select(form.getWindow().getDecorView(), R.id.priority_spinner, "Low");
        // Choosing "None" for the assignee is sent as a JSON null (checked below) rather than as
        // an id.
        select(form.getWindow().getDecorView(), R.id.ticket_assignee, "None");
        select(form.getWindow().getDecorView(), R.id.ticket_component, "Docs");

        // Refused: the form stays with the edits and the error, the server keeps the ticket.
        storeAccount("changed");
        form.findViewById(R.id.post_button).performClick();
        // After a refused save the same form stays in front, with the user's edits kept.
        assertSame(form, host.follow());
        assertEquals("The server refused the request: HTTP/1.1 401 Unauthorized", toast());
        assertTrue(form.findViewById(R.id.txtTitle).isEnabled());
        assertEquals("Crash & burn in <settings>", text(form, R.id.txtTitle));
        storeAccount("secret");
        // Server statuses are lower case; the screen shows them capitalised.
        assertEquals("new", api("projects/101/tickets/1001.json").getAsJsonObject().get("status").getAsString());

        form.findViewById(R.id.post_button).performClick();
        Activity shown = host.follow();
        assertEquals("Ticket updated", toast());
        // A successful save returns to the same TicketActivity instance, which must refresh
        // itself, because the asserts below read the new values from it.
        assertSame(ticket, shown);
        JsonObject t = api("projects/101/tickets/1001.json").getAsJsonObject();
        assertEquals("accepted", t.get("status").getAsString());
        // "Low" is sent as 2; with High as 4 and Normal as 3, the labels map to numbers in order.
        assertEquals(2, t.get("priority").getAsInt());
        assertTrue(t.get("assignee_id").isJsonNull());
        assertEquals(203, t.get("component_id").getAsInt());
        assertEquals("Crash & burn in <settings>", t.get("summary").getAsString());
        assertEquals("Only after rotating.", t.get("description").getAsString());
        // The refreshed title keeps the "number : summary" form with the new summary.
        assertEquals("1 : Crash & burn in <settings>", text(shown, R.id.txtTitle));
        assertEquals("Only after rotating.", text(shown, R.id.txt_description));
        assertEquals("Accepted", text(shown, R.id.txt_status));
        assertEquals("Low", text(shown, R.id.txt_priority));
        assertEquals("None", text(shown, R.id.txt_assigned));
        assertEquals("Docs", text(shown, R.id.txt_component));
    }

    @Test
    public void ticketWithoutAComponentKeepsNoneAndTextBeyondLatin1WhenEdited() {
        openProject("Harbour App");
        Activity ticket = openTicket(1007);
        ticket.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(ticket, R.id.action_edit_ticket));
        Activity form = host.follow();
        // Ticket 1007 has no component, so the spinner starts on "None".
        assertEquals("None", selected(form, R.id.ticket_component));

        ((EditText) form.findViewById(R.id.txtTitle)).setText("Clean up – keep the ✓ marks");
        form.findViewById(R.id.post_button).performClick();
        host.follow();
        JsonObject t = api("projects/101/tickets/1007.json").getAsJsonObject();
        assertEquals("Clean up – keep the ✓ marks", t.get("summary").getAsString());
        // Saving without touching the component keeps it null on the server instead of choosing
        // the first real component.
        assertTrue(t.get("component_id").isJsonNull());
    }

    @Test
    public void formsOpenBeforeTheProjectsListsArriveAndWithoutATicket() {
        // The project as ProjectActivity holds it when opened by id, before its fetches end.
        Project byId = new Project();
        byId.setId(101);
        storeAccount("secret");
        // The project carries only its id, no people or components, and the create form still
        // opens and shows "None".
        Activity create = host.launch(new Intent(app(), TicketCreateActivity.class).putExtra("project", (Parcelable) byId));
        assertEquals("None", selected(create, R.id.ticket_component));

        openProject("Harbour App");
        Activity edit = host.launch(new Intent(app(), TicketEditActivity.class)
                .putExtra("project", (Parcelable) ProjectActivity.mProject));
        // With no "ticket" extra the edit form opens empty instead of failing.
        assertEquals("", text(edit, R.id.txtTitle));
        assertEquals("None", selected(edit, R.id.ticket_component));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void addAndEditActionsNeedTheTicketsManagePermission() {
        // alice may only read the tickets of Lighthouse Web.
        Activity tickets = drawer(openProject("Lighthouse Web"), 2);
        // For a project where alice may only read tickets, the add item is absent, not just
        // disabled.
        assertNull(menu(tickets).findItem(R.id.action_add_new_ticket));
        click(tickets, "1 : Header overlaps the menu on phones");
        Activity ticket = host.follow();
        assertTrue(ticket instanceof TicketActivity);
        assertEquals("1 : Header overlaps the menu on phones", text(ticket, R.id.txtTitle));
        // The edit item is likewise left out of the ticket screen's menu.
        assertNull(menu(ticket).findItem(R.id.action_edit_ticket));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens TicketActivity on the loaded project as the ticket lists do: by ticket id. */
    private Activity openTicket(long id) {
        Intent i = new Intent(app(), TicketActivity.class);
        // Relies on ProjectActivity.mProject, which openProject sets; every caller opens a project
        // first.
        i.putExtra("project", (android.os.Parcelable) ProjectActivity.mProject);
        // The extra named ticket_number carries the ticket id, e.g. 1001 for the ticket displayed
        // as number 1.
        i.putExtra("ticket_number", id);
        return host.launch(i);
    }

    /** The options menu the activity and its fragments build. */
    private static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // onCreatePanelMenu fills the menu as the framework would, including items added by
        // fragments; a fresh menu is built on each call.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // Fails here with a clear assertion when the item is missing, rather than with a null
        // pointer inside onMenuItemSelected.
        assertNotNull(item);
        return item;
    }

    /** Clicks the row or button that shows the text. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        click(view);
        // Lets the work started by the click run before returning, so the caller's host.follow()
        // sees the started screen.
        Host.settle();
    }

    private static String selected(Activity activity, int spinnerId) {
        // Compares by the selected item's toString(), so spinner entries must print their display
        // label.
        return ((Spinner) activity.findViewById(spinnerId)).getSelectedItem().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Used on list rows built with getView, which are not attached to any activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Reads only the latest toast, so each check must come right after the action whose
        // message it expects.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** A GET on the API stand-in as alice. */
    private static JsonElement api(String path) {
        HttpGet get = new HttpGet("https://demo.unfuddle.com/api/v1/" + path);
        // A fixed header, so server reads do not depend on the password that storeAccount last
        // stored.
        get.addHeader("Authorization", "Basic YWxpY2U6c2VjcmV0");
        get.addHeader("Accept", "application/json");
        try {
            return JsonParser.parseString(EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity()));
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets the tests call api() without declaring a checked
            // exception, while a network failure still fails the test.
            throw new AssertionError(e);
        }
    }
}
