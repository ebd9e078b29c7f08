/*
 * Turns raw project events into display rows, filters ticket, project and milestone lists, and
 * resolves ids to names for the views. sortGeneralEvents splits events by type and builds one
 * Update per ticket number (merging every event of that ticket) plus one Update per milestone
 * event. sortChangeSetEvents builds one Update per changeset and groups them by repository title.
 * The filters return new lists and leave their input untouched. The name lookups fall back to the
 * "none" string resource when nothing matches. Starred project ids are kept as decimal strings in
 * the "projectPrefs" preferences under the key "starred", which filterProjects, GetStarredList,
 * SaveStarred and RemoveStarred all share.
 */
package ie.bradaria.daesu.puddle.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ie.bradaria.daesu.puddle.DataModels.Projects.Event;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Update;
import ie.bradaria.daesu.puddle.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class UtilsData {
    final static String TAG = "UtilsData";

    /**
     * Returns ticket updates first and milestone updates after them, each in the order built by
     * its helper; ChangeSet events are left out here and handled by sortChangeSetEvents.
     */
    public static ArrayList<Update> sortGeneralEvents(ArrayList<Event> e) {

        ArrayList<Event> GeneralEvents = new ArrayList<>();
        ArrayList<Event> MileStoneEvents = new ArrayList<>();
        // An event goes to at most one list: MileStone events go only to the second list,
        // ChangeSet events go to neither, and every other type counts as general.
        for (int i = 0; i < e.size(); i++) {
            //separate general events (neither ChangeSet nor Milestone)
            if (e.get(i).getType() != Constants.ChangeSet && e.get(i).getType() != Constants.MileStone)
                GeneralEvents.add(e.get(i));
            //separate Milestone events
            if (e.get(i).getType() == Constants.MileStone)
                MileStoneEvents.add(e.get(i));
        }


        ArrayList<Update> mUpdates = new ArrayList<>();
        //add ticket updates
        mUpdates.addAll(addAllTicketUpdates(GeneralEvents));
        //add MileStone updates
        mUpdates.addAll(addAllMileStoneUpdates(MileStoneEvents));
        return mUpdates;
    }

    /**
     * Builds one Update per milestone event, with the event's description as a comment and its
     * non-empty summary as a status change; unlike ticket status changes, these carry no
     * created_at.
     */
    private static ArrayList<Update> addAllMileStoneUpdates(ArrayList<Event> MileStoneEvents) {

        ArrayList<Update> mUpdates = new ArrayList<>();
        ArrayList<Update.Comments> comments;
        ArrayList<Update.Status_Change> status_updates;
        Update mUpdate;
        for (Event mEvent : MileStoneEvents
                ) {
            // One update per event, so events of two milestones never share a row.
            comments = new ArrayList<>();
            // Fresh lists per event, because the Update keeps a reference to them after the set
            // calls.
            status_updates = new ArrayList<>();
            mUpdate = new Update();
            if (mEvent.getType() == Constants.MileStone) {

                mUpdate.setMileStone(mEvent.getMilestone());
                mUpdate.setType(Constants.MileStone);

                // Only null is rejected here, so an empty description still becomes a comment.
                if (mEvent.getDescription() != null) {
                    String t = mEvent.getDescription();
                    Update.Comments mComment = new Update.Comments();
                    mComment.setComment(t);
                    mComment.setPerson_id(mEvent.getPerson_id());
                    comments.add(mComment);

                }

                if (mEvent.getSummary() != null && !mEvent.getSummary().equals("")) {
                    Update.Status_Change mStatus = new Update.Status_Change();
                    mStatus.setPerson_id(mEvent.getPerson_id());
                    mStatus.setStatus(mEvent.getSummary());
                    status_updates.add(mStatus);
                }
            }

            //add comments
            if (comments != null) {
                mUpdate.setComments(comments);
            }
            //add status changess
            if (status_updates != null) {
                mUpdate.setStatus_changes(status_updates);
            }
            //if the update is set up right, add it
            if (mUpdate.getType() != 0) {
                // The type is 0 only if the event was not a MileStone, which sortGeneralEvents
                // never passes in.
                mUpdates.add(mUpdate);
            }
        }


        return mUpdates;
    }

    /**
     * Groups general events by ticket number into one Update each, merging comments and status
     * changes from every event of that ticket; for title, id and priority, later events overwrite
     * earlier ones.
     */
    private static ArrayList<Update> addAllTicketUpdates(ArrayList<Event> GeneralEvents) {
        ArrayList<Update.Comments> comments;
        ArrayList<Update.Status_Change> status_updates;
        Update mUpdate;

        ArrayList<Update> mUpdates = new ArrayList<>();

        // separate ticket ids
        Long[] mUniqueID = new Long[GeneralEvents.size()];
        int i;
        // Slots for events that are neither Ticket nor Comment stay null. For example, ticket
        // numbers [5, other, 5, 7] give [5, null, 5, 7], which dedups to [5, null, 7] and so
        // yields two updates.
        for (i = 0; i < GeneralEvents.size(); i++) {
            if (GeneralEvents.get(i).getType() == Constants.Ticket) {
                mUniqueID[i] = (GeneralEvents.get(i).getTicket_number());
            } else if (GeneralEvents.get(i).getType() == Constants.Comment) {
                mUniqueID[i] = (GeneralEvents.get(i).getTicket_number());
            }
        }
        //remove duplicate ticket ids from array
        mUniqueID = removeDupInArray(mUniqueID);
        // Logs each distinct id, including the single null slot that removeDupInArray keeps.
        for (i = 0; i < mUniqueID.length; i++) {

            Log.d(TAG, "mUniqueID: " + mUniqueID[i]);
        }
        for (i = 0; i < mUniqueID.length; i++) {
            comments = new ArrayList<>();
            status_updates = new ArrayList<>();
            mUpdate = new Update();

            // Skips the null slot left by event types that carry no ticket id.
            if (mUniqueID[i] != null) {

                mUpdate.setUnique_id(mUniqueID[i]);
                // Each unique id scans the whole event list, so the cost is ids times events; any
                // general event with a matching ticket number is merged, whatever its type.
                for (Event mEvent : GeneralEvents
                        ) {
                    if (mEvent.getTicket_number() != null) {
                        // The comparison uses the update's current unique id, which the
                        // ticket-number step below can replace, so later events are matched
                        // against the new value.
                        if (mEvent.getTicket_number().equals(mUpdate.getUnique_id())) {

                            mUpdate.setType(Constants.Ticket);

                            // A comment body takes precedence over the description: an event with
                            // both contributes only its comment body.
                            if (mEvent.getComment() != null && mEvent.getComment().getBody() != null) {
                                Update.Comments mComment = new Update.Comments();
                                mComment.setComment(mEvent.getComment().getBody());
                                mComment.setPerson_id(mEvent.getPerson_id());
                                comments.add(mComment);

                                // A non-empty ticket summary overwrites the title set by any
                                // earlier event of this ticket.
                                if (!mEvent.getTicket_summary().equals("")) {
                                    mUpdate.setTicket_title(mEvent.getTicket_summary());
                                }
                                // For a comment event with a positive id, the update's id becomes
                                // the comment's parent id.
                                if (mEvent.getComment().getId() > 0) {
                                    mUpdate.setId(mEvent.getComment().getParent_id());
                                }
                            } else if (mEvent.getDescription() != null) {
                                // Used for events without a comment body, so each event adds at
                                // most one comment.
                                Update.Comments mComment = new Update.Comments();
                                mComment.setComment(mEvent.getDescription());
                                mComment.setPerson_id(mEvent.getPerson_id());
                                comments.add(mComment);

                            }

                            // A non-empty summary becomes a status change stamped with the event's
                            // created_at, keeping the history in event order.
                            if (mEvent.getSummary() != null && !mEvent.getSummary().equals("")) {
                                Update.Status_Change mStatus = new Update.Status_Change();
                                mStatus.setPerson_id(mEvent.getPerson_id());
                                mStatus.setStatus(mEvent.getSummary());
                                mStatus.setCreated_at(mEvent.getCreated_at());
                                status_updates.add(mStatus);
                                // The title taken from the ticket object can be overwritten again
                                // by a later event's ticket summary.
                                if (mEvent.getTicket() != null) {
                                    if (!mEvent.getTicket().getSummary().equals("")) {
                                        mUpdate.setTicket_title(mEvent.getTicket().getSummary());
                                    }
                                }
                            }

                            if (mEvent.getTicket() != null && mEvent.getTicket().getNumber() != 0) {
                                // A non-zero ticket number replaces the id this update was grouped
                                // under.
                                mUpdate.setUnique_id(mEvent.getTicket().getNumber());
                                if (mEvent.getTicket().getId() > 0) {
                                    mUpdate.setId(mEvent.getTicket().getId());
                                }
                                if (mEvent.getTicket().getPriority() > 0) {
                                    mUpdate.setPriority(mEvent.getTicket().getPriority());
                                }
                            }

                        }
                    }

                }
                //add comments
                if (comments != null) {
                    mUpdate.setComments(comments);
                }
                //add status changes
                if (status_updates != null) {
                    mUpdate.setStatus_changes(status_updates);
                }
                //if the update is set up right, add it
                if (mUpdate.getType() != 0) {
                    // The type stays 0 only when no event matched the id, which is logged rather
                    // than added.
                    mUpdates.add(mUpdate);
                } else {
                    Log.d(TAG, "mUpdate has no type: " + mUpdate.getUnique_id());
                }
            }
        }


        return mUpdates;
    }

    /**
     * Returns null when there are no ChangeSet events; otherwise it returns one inner list per
     * distinct repository title.
     */
    public static ArrayList<ArrayList<Update>> sortChangeSetEvents(ArrayList<Event> e) {
        ArrayList<Event> ChangeSetEvents = new ArrayList<>();
        int i;
        for (i = 0; i < e.size(); i++) {
            //separate ChangeSet events
            if (e.get(i).getType() == Constants.ChangeSet) {
                ChangeSetEvents.add(e.get(i));
            }
        }
        //raw list first
        ArrayList<Update> mUpdates = new ArrayList<>();
        // The type check inside repeats the filter above, so every collected event yields an
        // Update.
        for (Event mEvent : ChangeSetEvents
                ) {
            Update mUpdate = new Update();
            if (mEvent.getType() == Constants.ChangeSet) {


                mUpdate.setChangeset(mEvent.getChangeset());
                mUpdate.setType(Constants.ChangeSet);

                if (mEvent.getSummary() != null && !mEvent.getSummary().equals("")) {
                    mUpdate.setTicket_title(mEvent.getSummary());
                }
                mUpdate.setRepository_title(mEvent.getRepository_title());
            }

            //if the update is set up right, add it
            if (mUpdate.getType() != 0) {
                mUpdates.add(mUpdate);
            }
        }

        //nest the list into repositories
        ArrayList<ArrayList<Update>> list = null;

        // The null check always passes, so an empty list is what leaves the result null.
        if (mUpdates != null) {
            if (mUpdates.size() > 0) {
                list = new ArrayList<>();

                // Collects each update's repository title so that the HashSet below can reduce
                // them to distinct values.
                String[] repos = new String[mUpdates.size()];

                for (i = 0; i < mUpdates.size(); i++) {
                    String repo = mUpdates.get(i).getRepository_title();
                    repos[i] = repo;
                }
                // A HashSet keeps no order, so group order need not follow event order. Inside a
                // group, updates stay in input order; for example, titles [a, b, a] give a group
                // holding the first and third updates and a group holding the second.
                String[] unique = new HashSet<>(Arrays.asList(repos)).toArray(new String[0]);
                for (i = 0; i < unique.length; i++) {
                    String repo = unique[i];

                    ArrayList<Update> mUpdatesInner = new ArrayList<>();
                    // Rescans every update for each repository, so the cost is repositories times
                    // updates.
                    for (int y = 0; y < mUpdates.size(); y++) {
                        if (repo.equals(mUpdates.get(y).getRepository_title())) {
                            mUpdatesInner.add(mUpdates.get(y));
                        }
                    }
                    list.add(mUpdatesInner);
                }
            }
        }

        return list;
    }

    /**
     * Keeps the first occurrence of each value in its original position and keeps one null if
     * present; for example, [3, null, 3, 4] becomes [3, null, 4].
     */
    public static Long[] removeDupInArray(Long[] longs) {
        Set<Long> ids = new LinkedHashSet<>();
        int i;
        for (i = 0; i < longs.length; i++) {
            ids.add(longs[i]);
        }
        return ids.toArray(new Long[ids.size()]);

    }

    /**
     * Keeps non-Empty items whose assignee id equals value. Zero means unassigned, so value 0
     * selects unassigned items, and items with a negative assignee id are never kept. A null list
     * gives an empty list.
     */
    public static ArrayList<TicketAllDetails> FilterItemsByAssignee(ArrayList<TicketAllDetails> mItems, int value) {
        ArrayList<TicketAllDetails> mItemsArrayToReturn = new ArrayList<>();
        ArrayList<TicketAllDetails> mItemsArrayTmp;
        if (mItems != null) {
            mItemsArrayTmp = new ArrayList<>();
            for (TicketAllDetails m : mItems
                    ) {
                //don't add empty ones
                if (m.getType() != Constants.Empty) {
                    // The two branches add under the same equality test, so together they just
                    // exclude negative ids.
                    int assignee = m.getAssignee_id();
                    if (assignee > 0) {
                        if (value == assignee) {
                            mItemsArrayTmp.add(m);
                        }
                    } else if (assignee == 0) {
                        if (value == assignee) {
                            mItemsArrayTmp.add(m);
                        }
                    }
                }

            }
            mItemsArrayToReturn = mItemsArrayTmp;
        }
        return mItemsArrayToReturn;
    }

    /**
     * Same rule as the assignee filter: value 0 selects items without a component, and items with
     * a negative component id are never kept.
     */
    public static ArrayList<TicketAllDetails> FilterItemsByComponent(ArrayList<TicketAllDetails> mItems, long value) {
        ArrayList<TicketAllDetails> mItemsArrayToReturn = new ArrayList<>();
        ArrayList<TicketAllDetails> mItemsArrayTmp;
        if (mItems != null) {
            mItemsArrayTmp = new ArrayList<>();
            for (TicketAllDetails m : mItems
                    ) {
                //don't add empty ones
                if (m.getType() != Constants.Empty) {
                    int component = m.getComponent_id();
                    if (component > 0) {
                        if (value == component) {
                            mItemsArrayTmp.add(m);
                        }
                    } else if (component == 0) {
                        if (value == component) {
                            mItemsArrayTmp.add(m);
                        }
                    }
                }

            }
            mItemsArrayToReturn = mItemsArrayTmp;
        }
        return mItemsArrayToReturn;
    }

    /**
     * "All Active" must match exactly and keeps every status except "closed". Any other value
     * keeps items whose status equals it, ignoring case, so "Open" matches "open".
     */
    public static ArrayList<TicketAllDetails> FilterItems(ArrayList<TicketAllDetails> mItems, String value) {
        String v = value.toLowerCase();
        String status;
        ArrayList<TicketAllDetails> mItemsArrayToReturn = new ArrayList<>();
        ArrayList<TicketAllDetails> mItemsArrayTmp;
        if (mItems != null) {
            mItemsArrayTmp = new ArrayList<>();
            for (TicketAllDetails m : mItems
                    ) {
                if (m.getType() != Constants.Empty) {
                    status = m.getStatus().toLowerCase();
                    // The sentinel is tested against the raw value, not the lower-cased one, so
                    // "all active" is treated as an ordinary status.
                    if (value.equals("All Active")) {
                        if (!status.equals("closed")) {
                            mItemsArrayTmp.add(m);
                        }
                    } else {
                        if (status.equals(v)) {
                            mItemsArrayTmp.add(m);
                        }
                    }
                }

            }
            mItemsArrayToReturn = mItemsArrayTmp;
        }
        return mItemsArrayToReturn;
    }

    /**
     * Keeps items with milestone id 0, including items of type Empty, which the other filters
     * drop.
     */
    public static ArrayList<TicketAllDetails> FilterItemsWithoutMileStone(ArrayList<TicketAllDetails> mItems) {
        ArrayList<TicketAllDetails> mItemsArrayToReturn = new ArrayList<>();
        ArrayList<TicketAllDetails> mItemsArrayTmp;
        if (mItems != null) {
            mItemsArrayTmp = new ArrayList<>();
            for (TicketAllDetails m : mItems
                    ) {
                if (m.getMilestone_id() == 0) {
                    mItemsArrayTmp.add(m);
                }
            }
            mItemsArrayToReturn = mItemsArrayTmp;
        }
        return mItemsArrayToReturn;
    }


    /**
     * Orders projects newest updated_at first. The timestamps are parsed as ISO-8601 without
     * milliseconds. A project without updated_at goes after those with one; the result is 0 when
     * either project is null or neither has updated_at.
     */
    public static class DateComparison implements Comparator<Project> {
        @Override
        public int compare(Project lhs, Project rhs) {
            // Stays 0 when either project is null or when both timestamps are equal.
            int i = 0;

            if (lhs != null && rhs != null) {
                if (lhs.getUpdated_at() == null || rhs.getUpdated_at() == null) {
                    // Boolean.compare orders false before true, so a project whose updated_at is
                    // set sorts ahead of one whose value is null.
                    i = Boolean.compare(lhs.getUpdated_at() == null, rhs.getUpdated_at() == null);
                } else {
                    // parseDateTime throws IllegalArgumentException for a string that does not
                    // match the no-millis ISO format.
                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
                    DateTime calDate = parser.parseDateTime(lhs.getUpdated_at());
                    // The locale only affects calendar fields such as week rules; the millisecond
                    // instant compared below does not depend on it.
                    Calendar dateCal = calDate.toCalendar(Locale.UK);
                    Long date = dateCal.getTimeInMillis();

                    calDate = parser.parseDateTime(rhs.getUpdated_at());
                    dateCal = calDate.toCalendar(Locale.UK);
                    Long date1 = dateCal.getTimeInMillis();

                    // newest first
                    if (date.compareTo(date1) < 0)
                        i = 1;
                    else if (date.compareTo(date1) > 0)
                        i = -1;
                }
            }

            return i;
        }
    }

    /**
     * Returns the colour of the first status named exactly s. When none matches, it returns the
     * colour of the last status in the list, or "white" when the project has no statuses.
     */
    public static String getTicketStatusColour(Context c, Project mProject, String s) {
        String colour = "white";
        for (int i = 0; i < mProject.getStatuses().size(); i++) {
            if (mProject.getStatuses().get(i).getName().equals(s)) {
                colour = Utils.getColour(c, mProject.getStatuses().get(i).getColor());
                break;
            } else {
                // Overwritten on each miss, so after a full scan this holds the last status's
                // colour.
                colour = Utils.getColour(c, mProject.getStatuses().get(i).getColor());
            }
        }
        return colour;
    }

    /**
     * Gives "first last" when the first name is non-empty, otherwise the username. The last person
     * with a matching id wins, and the "none" string is used for id 0, a null people list, no
     * match, or an empty result.
     */
    public static String getAuthorName(Context c, Project mProject, long id) {
        String str = "";
        if (id != 0) {
            if (mProject.getPeople() != null) {
                for (int i = 0; i < mProject.getPeople().size(); i++) {
                    if (mProject.getPeople().get(i).getId() == id) {
                        // A non-empty first name alone selects the full-name form, even if the
                        // last name is empty.
                        if (!mProject.getPeople().get(i).getFirst_name().equals("")) {
                            str = mProject.getPeople().get(i).getFirst_name() + " " + mProject.getPeople().get(i).getLast_name();
                        } else {
                            str = mProject.getPeople().get(i).getUsername();
                        }
                    }
                }
            }
        }
        // Also catches a matched person whose username is empty.
        if (str.equals("")) {
            str = Utils.getStringRes(c, R.string.none);
        }


        return str;
    }

    /**
     * The last milestone with the id supplies the title; id 0, a null list, no match or an empty
     * title all give the "none" string.
     */
    public static String getMileStoneName(Context c, Project mProject, long id) {
        String str = "";

        if (id != 0) {
            if (mProject.getMileStones() != null) {

                for (int i = 0; i < mProject.getMileStones().size(); i++) {
                    if (mProject.getMileStones().get(i).getId() == id) {
                        str = mProject.getMileStones().get(i).getTitle();
                    }
                }
            }
        }
        // An empty title on a matched milestone also falls back here, so callers never receive "".
        if (str.equals("")) {
            str = Utils.getStringRes(c, R.string.none);
        }


        return str;
    }

    /**
     * The last component with the id supplies the name; id 0, a null list, no match or an empty
     * name give the "none" string.
     */
    public static String getComponentName(Context c, Project mProject, long id) {
        String str = "";

        if (id != 0) {
            if (mProject.getComponents() != null) {
                for (int i = 0; i < mProject.getComponents().size(); i++) {
                    if (mProject.getComponents().get(i).getId() == id) {
                        str = mProject.getComponents().get(i).getName();
                    }
                }
            }
        }
        // Covers a matched component whose name is empty, as well as no match.
        if (str.equals("")) {
            str = Utils.getStringRes(c, R.string.none);
        }

        return str;
    }

    /**
     * Upper-cases only the first character and keeps the rest as is; for example, "open" becomes
     * "Open".
     */
    public static String capitalize(final String line) {
        return (line.substring(1) != null) ? Character.toUpperCase(line.charAt(0)) + line.substring(1) : "";
    }

    /**
     * s selects "active" (not archived), "archived" or "starred"; any other value gives an empty
     * list. Results keep input order.
     */
    public static ArrayList<Project> filterProjects(Context c, ArrayList<Project> mProjects, String s) {
        ArrayList<Project> newList = new ArrayList<>();
        // Same preferences file and key that SaveStarred and RemoveStarred write.
        SharedPreferences prefs = c.getSharedPreferences("projectPrefs", Context.MODE_PRIVATE);
        Set<String> starredProjectsSet = prefs.getStringSet("starred", new HashSet<String>());

        for (int i = 0; i < mProjects.size(); i++) {
            if (s.equals("active")) {
                if (!mProjects.get(i).isArchived()) {
                    newList.add(mProjects.get(i));
                }
            } else if (s.equals("archived")) {
                if (mProjects.get(i).isArchived()) {
                    newList.add(mProjects.get(i));
                }
            } else if (s.equals("starred")) {
                // A project is starred when the decimal string of its id is in the set; the set
                // holds each id at most once, so a project is added at most once.
                for (String st : starredProjectsSet
                        ) {
                    if (st.equals(String.valueOf(mProjects.get(i).getId()))) {
                        newList.add(mProjects.get(i));
                    }
                }
            }
        }
        return newList;
    }

    public static ArrayList<MileStone> filterMileStones(Context c, ArrayList<MileStone> mMiles, String s) {
        ArrayList<MileStone> newList = new ArrayList<>();
        for (int i = 0; i < mMiles.size(); i++) {
            // "current" means neither completed nor archived; "archived" and "completed" are
            // tested separately, so a milestone that is both can appear in both lists. Any other
            // value returns an empty list.
            if (s.equals("current")) {
                if (!mMiles.get(i).isCompleted() && !mMiles.get(i).isArchived()) {
                    newList.add(mMiles.get(i));
                }
            } else if (s.equals("archived")) {
                if (mMiles.get(i).isArchived()) {
                    newList.add(mMiles.get(i));
                }
            } else if (s.equals("completed")) {
                if (mMiles.get(i).isCompleted()) {
                    newList.add(mMiles.get(i));
                }
            }
        }
        return newList;
    }

    /**
     * Returns the stored set, or a new empty set when nothing is starred; callers should not
     * modify the returned set.
     */
    public static Set<String> GetStarredList(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("projectPrefs", Context.MODE_PRIVATE);
        return prefs.getStringSet("starred", new HashSet<String>());
    }

    /**
     * Writes the project Java-serialized to a file named by its id in the app's files directory,
     * where PuddleService reads it back. With onlyIfMissing set, an existing file is kept as it is.
     * A failed write is only printed.
     */
    public static void SaveProjectFile(Context c, Project p, boolean onlyIfMissing) {
        // The file name is the project id in decimal, so saving another project with the same id
        // replaces it.
        File file = new File(c.getFilesDir(), String.valueOf(p.getId()));
        // Skips writing only when asked to and the file already exists; otherwise any earlier file
        // is overwritten.
        if (onlyIfMissing && file.exists()) {
            return;
        }
        try {
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(p);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding an id that is already starred leaves the set unchanged.
     */
    public static void SaveStarred(Context c, long id) {
        SharedPreferences prefs = c.getSharedPreferences("projectPrefs", Context.MODE_PRIVATE);
        Set<String> starredProjectsSet = prefs.getStringSet("starred", new HashSet<String>());
        // The set returned by getStringSet must not be modified, so a copy is changed and written
        // back.
        Set<String> newStarredProjectsSet = new HashSet<>();
        for (String s : starredProjectsSet
                ) {
            newStarredProjectsSet.add(s);
        }
        newStarredProjectsSet.add(String.valueOf(id));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("starred", newStarredProjectsSet);
        // commit writes synchronously, so filterProjects sees the change as soon as this returns.
        editor.commit();
    }

    /**
     * Removing an id that is not starred still rewrites the same set.
     */
    public static void RemoveStarred(Context c, long id) {
        SharedPreferences prefs = c.getSharedPreferences("projectPrefs", Context.MODE_PRIVATE);
        Set<String> starredProjectsSet = prefs.getStringSet("starred", new HashSet<String>());
        Set<String> newStarredProjectsSet = new HashSet<>();
        for (String s : starredProjectsSet
                ) {
            newStarredProjectsSet.add(s);
        }
        // Ids are stored as decimal strings, so the long is converted the same way SaveStarred
        // stores it.
        newStarredProjectsSet.remove(String.valueOf(id));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("starred", newStarredProjectsSet);
        editor.commit();
    }
}
