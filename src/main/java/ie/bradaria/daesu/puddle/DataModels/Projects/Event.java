/*
 * Holds an event record and moves it across Android Parcels and Java serialization. The record has
 * numeric ids, several text fields, two nullable Long references and four nested objects (Ticket,
 * Comment, MileStone and ChangeSet). writeToParcel and the Parcel constructor share one field
 * order that must be kept in step. Nullable Longs are carried with a presence byte, and nested
 * objects through writeValue and readValue. Accessors are plain field reads and writes, and
 * setRecord_id has two overloads: one takes a boxed Long that may be null, the other a primitive
 * long.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Event implements Parcelable, Serializable {


    public long getChangeset_number() {
        return changeset_number;
    }

    public void setChangeset_number(long changeset_number) {
        this.changeset_number = changeset_number;
    }

    public int getPerson_id() {
        return person_id;
    }

    public void setPerson_id(int person_id) {
        this.person_id = person_id;
    }

    public long getMilestone_number() {
        return milestone_number;
    }

    public void setMilestone_number(long milestone_number) {
        this.milestone_number = milestone_number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Unlike the primitive overload, this one accepts null; getRecord_id then returns null and
     * writeToParcel encodes it as a 0 flag byte.
     */
    public void setRecord_id(Long record_id) {
        this.record_id = record_id;
    }

    public String getTicket_summary() {
        return ticket_summary;
    }

    public void setTicket_summary(String ticket_summary) {
        this.ticket_summary = ticket_summary;
    }

    /**
     * May return null when no ticket number was set or the parcel flag byte was 0. Unboxing it
     * into a long without a check throws NullPointerException.
     */
    public Long getTicket_number() {
        return ticket_number;
    }

    public void setTicket_number(Long ticket_number) {
        this.ticket_number = ticket_number;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public ChangeSet getChangeset() {
        return changeset;
    }

    public void setChangeset(ChangeSet changeset) {
        this.changeset = changeset;
    }

    public MileStone getMilestone() {
        return milestone;
    }

    public void setMilestone(MileStone milestone) {
        this.milestone = milestone;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * Returns the boxed field, so callers must handle null the same way as for getTicket_number.
     */
    public Long getRecord_id() {
        return record_id;
    }

    public void setRecord_id(long record_id) {
        this.record_id = record_id;
    }

    private long milestone_number;

    /**
     * Reads in the same order writeToParcel writes: id, five strings, the two flagged Longs, two
     * longs, the ticket summary, two ints, created_at, then the four nested objects.
     */
    protected Event(Parcel in) {
        id = in.readInt();
        repository_title = in.readString();
        summary = in.readString();
        record_type = in.readString();
        description = in.readString();
        event = in.readString();
        // A 0 byte means the Long was null and no long follows. Any other byte means a long comes
        // next, so skipping this check would shift every later read.
        if (in.readByte() == 0) {
            record_id = null;
        } else {
            record_id = in.readLong();
        }
        if (in.readByte() == 0) {
            ticket_number = null;
        } else {
            ticket_number = in.readLong();
        }
        milestone_number = in.readLong();
        changeset_number = in.readLong();
        ticket_summary = in.readString();
        type = in.readInt();
        person_id = in.readInt();
        created_at = in.readString();
        // readValue uses the given class loader to resolve the class name that writeValue stored.
        // A nested object written as null comes back as null.
        ticket = (Ticket) in.readValue(Ticket.class.getClassLoader());
        comment = (Comment) in.readValue(Comment.class.getClassLoader());
        milestone = (MileStone) in.readValue(MileStone.class.getClassLoader());
        changeset = (ChangeSet) in.readValue(ChangeSet.class.getClassLoader());
    }

    /**
     * Android finds this static field by name to rebuild an Event from a Parcel. It delegates to
     * the protected constructor.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    private long changeset_number;
    private Ticket ticket;
    private Comment comment;
    private MileStone milestone;
    private ChangeSet changeset;
    private int person_id;
    private int id;
    private String repository_title;
    private String summary;
    private String record_type;
    private String description;
    private String event;
    private Long record_id;
    private Long ticket_number;
    private String ticket_summary;
    private int type;
    private String created_at;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(repository_title);
        dest.writeString(summary);
        dest.writeString(record_type);
        dest.writeString(description);
        dest.writeString(event);
        // Writes 0 for null, or 1 followed by the value. The constructor relies on this two-part
        // form to restore null rather than a 0 id.
        if (record_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(record_id);
        }
        if (ticket_number == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ticket_number);
        }
        dest.writeLong(milestone_number);
        dest.writeLong(changeset_number);
        dest.writeString(ticket_summary);
        dest.writeInt(type);
        dest.writeInt(person_id);
        dest.writeString(created_at);
        // writeValue writes a type tag before each object, so a null field is written as a null
        // tag and read back as null. The constructor reads these four back in this same order.
        dest.writeValue(ticket);
        dest.writeValue(comment);
        dest.writeValue(milestone);
        dest.writeValue(changeset);
    }
}
