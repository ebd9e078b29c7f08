/*
 * Holds one update record as a serializable bean whose fields are only read and written through
 * plain getters and setters. It nests two list element types, one for status changes and one for
 * comments. The whole object graph goes through Java serialization, so the nested classes
 * implement Serializable too. Serializing an Update succeeds only if its Event, ChangeSet and
 * MileStone references are null or point to serializable objects.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import java.io.Serializable;
import java.util.ArrayList;

public class Update implements Serializable {
    /**
     * Boxed, so it can be null when unset, unlike the primitive id below, which defaults to 0.
     */
    private Long unique_id;
    private String ticket_title;
    /**
     * The getter returns this same list object, so changes made through it show up in this Update.
     */
    private ArrayList<Status_Change> status_changes;
    private ArrayList<Comments> comments;
    private String repository_title;
    private String summary;
    private String record_type;
    private Event event;
    private ChangeSet changeset;
    private MileStone mileStone;
    private int priority;
    /**
     * Boxed, so a missing record id stays null instead of reading as 0.
     */
    private Integer record_id;
    private long id;
    private int type;

    public Long getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(Long unique_id) {
        this.unique_id = unique_id;
    }

    public String getRepository_title() {
        return repository_title;
    }

    public void setRepository_title(String repository_title) {
        this.repository_title = repository_title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRecord_type() {
        return record_type;
    }

    public void setRecord_type(String record_type) {
        this.record_type = record_type;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public ArrayList<Status_Change> getStatus_changes() {
        return status_changes;
    }

    public void setStatus_changes(ArrayList<Status_Change> status_changes) {
        this.status_changes = status_changes;
    }

    public ArrayList<Comments> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comments> comments) {
        this.comments = comments;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ChangeSet getChangeset() {
        return changeset;
    }

    public void setChangeset(ChangeSet changeset) {
        this.changeset = changeset;
    }

    public MileStone getMileStone() {
        return mileStone;
    }

    public void setMileStone(MileStone mileStone) {
        this.mileStone = mileStone;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getRecord_id() {
        return record_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRecord_id(Integer record_id) {
        this.record_id = record_id;
    }

    public String getTicket_title() {
        return ticket_title;
    }

    public void setTicket_title(String ticket_title) {
        this.ticket_title = ticket_title;
    }

    @Override
    public String toString() {
        // Built from most fields but not mileStone, record_id, id or type, so two updates
        // differing only in those print the same; lists print through their elements' default
        // toString.
        return "Update{" +
                "unique_id=" + unique_id +
                ", ticket_title='" + ticket_title + '\'' +
                ", status_changes=" + status_changes +
                ", comments=" + comments +
                ", repository_title='" + repository_title + '\'' +
                ", summary='" + summary + '\'' +
                ", record_type='" + record_type + '\'' +
                ", event=" + event +
                ", changeset=" + changeset +
                ", priority=" + priority +
                '}';
    }

    /**
     * Static so it serializes without an outer Update instance; created_at is kept as the raw
     * string, with no parsing.
     */
    public static class Status_Change implements Serializable {
        private long person_id;
        private String status;
        private String created_at;

        public long getPerson_id() {
            return person_id;
        }

        public void setPerson_id(long person_id) {
            this.person_id = person_id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }
    }

    /**
     * One comment and the numeric id of its author; also static and serializable so the comments
     * list can be written out with its Update.
     */
    public static class Comments implements Serializable {
        private long person_id;
        private String comment;

        public long getPerson_id() {
            return person_id;
        }

        public void setPerson_id(long person_id) {
            this.person_id = person_id;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
