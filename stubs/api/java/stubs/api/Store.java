/*
 * Part of the stand-in for the ticket tracker's hosted HTTP API (https://<subdomain>.unfuddle.com/api/v1/...),
 * which cannot be reached here. This class holds the one account's data in memory, loaded from
 * seed.json, and computes every answer from it. Own code, written from what the app sends and parses.
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account's state. Every list in the seed is a JSON array of records with an "id"; records
 * point at each other by id (project_id, parent_id, record_id, ...). Seed strings of the form
 * "@-2 10:15" (2 days ago at 10:15 local time) become ISO-8601 instants without milliseconds, and
 * "@+3" (a date 3 days from today) becomes yyyy-MM-dd, so the data keeps its age whenever it loads.
 */
class Store {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d):(\\d\\d))?");

    final JsonObject data;
    private final JsonObject account;

    private Store(JsonObject data) {
        this.data = data;
        this.account = data.getAsJsonObject("account");
    }

    /** Loads seed.json from the class path next to this class, resolving its relative dates against now. */
    static Store loadSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubs/api/seed.json is not on the class path");
            }
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            resolveDates(seed, Instant.now());
            return new Store(seed);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resolveDates(JsonElement e, Instant now) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("@")) {
                    entry.setValue(new JsonPrimitive(resolve(v.getAsString(), now)));
                } else {
                    resolveDates(v, now);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                resolveDates(v, now);
            }
        }
    }

    /**
     * "@+3" gives the date three days from today; "@-2 10:15" the instant two days ago at 10:15
     * local time. Today's times ("@0 HH:MM") are all scaled into the part of today already past
     * (a time of day at fraction f of the day lands at f of the time since midnight), so at any
     * time of day they are in the past, still today, and in the seed's order. Only in the first
     * minutes after midnight can times close together round to the same second.
     */
    static String resolve(String s, Instant now) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("bad relative date in seed: " + s);
        }
        ZoneId zone = ZoneId.systemDefault();
        int days = Integer.parseInt(m.group(1));
        LocalDate day = LocalDate.ofInstant(now, zone).plusDays(days);
        if (m.group(2) == null) {
            return day.toString();
        }
        LocalTime time = LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        Instant t = day.atTime(time).atZone(zone).toInstant();
        if (days == 0) {
            Instant dayStart = day.atStartOfDay(zone).toInstant();
            long sincePast = now.getEpochSecond() - dayStart.getEpochSecond();
            t = dayStart.plusSeconds(sincePast * time.toSecondOfDay() / 86400);
        }
        return STAMP.format(t);
    }

    // ---------------------------------------------------------------- account

    String subdomain() {
        return account.get("subdomain").getAsString();
    }

    boolean checkLogin(String user, String password) {
        return account.get("username").getAsString().equals(user) && account.get("password").getAsString().equals(password);
    }

    JsonObject currentPerson() {
        return first("people", p -> p.get("username").getAsString().equals(account.get("username").getAsString()));
    }

    JsonObject person(long id) {
        return byId("people", id);
    }

    // ---------------------------------------------------------------- reads

    JsonArray projects() {
        return copyAll(all("projects", p -> true));
    }

    JsonObject project(long id) {
        return byId("projects", id);
    }

    JsonArray involvements(long personId) {
        return copyAll(all("involvements", i -> i.get("person_id").getAsLong() == personId));
    }

    /** The people with an involvement in the project. */
    JsonArray projectPeople(long projectId) {
        List<JsonObject> found = all("people", p -> first("involvements",
                i -> i.get("project_id").getAsLong() == projectId && i.get("person_id").getAsLong() == p.get("id").getAsLong()) != null);
        return copyAll(found);
    }

    JsonArray components(long projectId) {
        return copyAll(all("components", c -> c.get("project_id").getAsLong() == projectId));
    }

    JsonArray milestones(long projectId) {
        return copyAll(all("milestones", m -> m.get("project_id").getAsLong() == projectId));
    }

    JsonObject milestone(long projectId, long id) {
        JsonObject m = byId("milestones", id);
        return m != null && m.get("project_id").getAsLong() == projectId ? m : null;
    }

    /** The project's tickets matching the filter, by number. */
    JsonArray tickets(long projectId, Predicate<JsonObject> filter, int limit) {
        List<JsonObject> found = all("tickets", t -> t.get("project_id").getAsLong() == projectId && filter.test(t));
        found.sort(Comparator.comparingLong(t -> t.get("number").getAsLong()));
        return copyAll(found.subList(0, Math.min(limit, found.size())));
    }

    JsonObject ticket(long projectId, long id) {
        JsonObject t = byId("tickets", id);
        return t != null && t.get("project_id").getAsLong() == projectId ? t : null;
    }

    JsonObject ticketByNumber(long projectId, long number) {
        return first("tickets", t -> t.get("project_id").getAsLong() == projectId && t.get("number").getAsLong() == number);
    }

    /** The ticket's comments, oldest first. */
    JsonArray comments(long ticketId) {
        List<JsonObject> found = all("comments", c -> c.get("parent_id").getAsLong() == ticketId);
        found.sort(Comparator.comparing((JsonObject c) -> c.get("created_at").getAsString()).thenComparingLong(c -> c.get("id").getAsLong()));
        return copyAll(found);
    }

    /**
     * The project's events created in [from, to) (either may be null), newest first, at most
     * limit of them, each with a "record" holding the current ticket, comment, milestone or
     * changeset it is about.
     */
    JsonArray activity(long projectId, Instant from, Instant to, int limit) {
        List<JsonObject> found = all("events", e -> {
            Instant at = Instant.parse(e.get("created_at").getAsString());
            return e.get("project_id").getAsLong() == projectId
                    && (from == null || !at.isBefore(from)) && (to == null || at.isBefore(to));
        });
        found.sort(Comparator.comparing((JsonObject e) -> Instant.parse(e.get("created_at").getAsString()))
                .thenComparingLong(e -> e.get("id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject e : found.subList(0, Math.min(limit, found.size()))) {
            out.add(withRecord(e));
        }
        return out;
    }

    private JsonObject withRecord(JsonObject event) {
        JsonObject e = event.deepCopy();
        String type = e.get("record_type").getAsString();
        long recordId = e.get("record_id").getAsLong();
        JsonObject record = new JsonObject();
        JsonObject ticket = null;
        if (type.equals("Ticket")) {
            ticket = byId("tickets", recordId);
            record.add("ticket", ticket.deepCopy());
        } else if (type.equals("Comment")) {
            JsonObject comment = byId("comments", recordId);
            ticket = byId("tickets", comment.get("parent_id").getAsLong());
            record.add("comment", comment.deepCopy());
        } else if (type.equals("Milestone")) {
            record.add("milestone", byId("milestones", recordId).deepCopy());
        } else if (type.equals("Changeset")) {
            JsonObject changeset = byId("changesets", recordId);
            JsonObject repository = byId("repositories", changeset.get("repository_id").getAsLong());
            e.addProperty("repository_title", repository.get("title").getAsString());
            record.add("changeset", changeset.deepCopy());
        }
        if (ticket != null) {
            e.addProperty("ticket_number", ticket.get("number").getAsLong());
            e.addProperty("ticket_summary", ticket.get("summary").getAsString());
        }
        e.add("record", record);
        return e;
    }

    // ---------------------------------------------------------------- changes

    /** Creates a ticket with the project's next number from the given fields; returns it. */
    JsonObject createTicket(long projectId, Map<String, String> fields) {
        String now = STAMP.format(Instant.now());
        long number = 1;
        for (JsonObject t : all("tickets", t -> t.get("project_id").getAsLong() == projectId)) {
            number = Math.max(number, t.get("number").getAsLong() + 1);
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", nextId("tickets"));
        t.addProperty("project_id", projectId);
        t.addProperty("number", number);
        t.addProperty("summary", fields.getOrDefault("summary", ""));
        t.addProperty("description", fields.getOrDefault("description", ""));
        t.addProperty("description_format", "markdown");
        t.addProperty("status", fields.getOrDefault("status", "new"));
        t.addProperty("priority", Integer.parseInt(fields.getOrDefault("priority", "3")));
        t.add("assignee_id", idOrNull(fields.get("assignee_id")));
        t.addProperty("reporter_id", currentPerson().get("id").getAsLong());
        t.add("component_id", idOrNull(fields.get("component_id")));
        t.add("milestone_id", idOrNull(fields.get("milestone_id")));
        t.addProperty("resolution", "");
        t.addProperty("resolution_description", "");
        t.addProperty("created_at", now);
        t.addProperty("updated_at", now);
        data.getAsJsonArray("tickets").add(t);
        touchProject(projectId, now);
        addEvent(projectId, "create", "Ticket", t.get("id").getAsLong(), "Created", t.get("description").getAsString(), now);
        return t;
    }

    /** Sets the given fields on the ticket (numbers already checked by the caller); an event when any changed. */
    void updateTicket(JsonObject t, Map<String, String> fields) {
        String now = STAMP.format(Instant.now());
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String key = f.getKey();
            JsonElement value;
            if (key.equals("priority")) {
                value = new JsonPrimitive(Integer.parseInt(f.getValue()));
            } else if (key.endsWith("_id")) {
                value = idOrNull(f.getValue());
            } else {
                value = new JsonPrimitive(f.getValue());
            }
            if (!value.equals(t.get(key))) {
                t.add(key, value);
                changed.add(key);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        t.addProperty("updated_at", now);
        long projectId = t.get("project_id").getAsLong();
        touchProject(projectId, now);
        String summary = changed.contains("status") ? "Status changed to " + t.get("status").getAsString() : "Updated";
        String description = "Changed " + String.join(", ", changed);
        addEvent(projectId, "update", "Ticket", t.get("id").getAsLong(), summary, description, now);
    }

    /** Adds a comment by the signed-in person to the ticket; returns it. */
    JsonObject addComment(JsonObject ticket, String body) {
        String now = STAMP.format(Instant.now());
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId("comments"));
        c.addProperty("parent_id", ticket.get("id").getAsLong());
        c.addProperty("parent_type", "Ticket");
        c.addProperty("author_id", currentPerson().get("id").getAsLong());
        c.addProperty("body", body);
        c.addProperty("body_format", "markdown");
        c.addProperty("created_at", now);
        c.addProperty("updated_at", now);
        data.getAsJsonArray("comments").add(c);
        ticket.addProperty("updated_at", now);
        long projectId = ticket.get("project_id").getAsLong();
        touchProject(projectId, now);
        addEvent(projectId, "create", "Comment", c.get("id").getAsLong(), "Commented", body, now);
        return c;
    }

    private void addEvent(long projectId, String event, String recordType, long recordId, String summary, String description, String at) {
        JsonObject e = new JsonObject();
        e.addProperty("id", nextId("events"));
        e.addProperty("project_id", projectId);
        e.addProperty("person_id", currentPerson().get("id").getAsLong());
        e.addProperty("event", event);
        e.addProperty("record_type", recordType);
        e.addProperty("record_id", recordId);
        e.addProperty("summary", summary);
        e.addProperty("description", description);
        e.addProperty("created_at", at);
        data.getAsJsonArray("events").add(e);
    }

    private void touchProject(long projectId, String now) {
        project(projectId).addProperty("updated_at", now);
    }

    // ---------------------------------------------------------------- helpers

    /** "0" or empty means none. */
    private static JsonElement idOrNull(String s) {
        if (s == null || s.isEmpty() || Long.parseLong(s) == 0) {
            return JsonNull.INSTANCE;
        }
        return new JsonPrimitive(Long.parseLong(s));
    }

    private long nextId(String list) {
        long max = 0;
        for (JsonElement e : data.getAsJsonArray(list)) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        }
        return max + 1;
    }

    private List<JsonObject> all(String list, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (filter.test(e.getAsJsonObject())) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private JsonObject first(String list, Predicate<JsonObject> filter) {
        List<JsonObject> found = all(list, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject byId(String list, long id) {
        return first(list, o -> o.get("id").getAsLong() == id);
    }

    private static JsonArray copyAll(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return out;
    }
}
