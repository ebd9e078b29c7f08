/*
 * Holds one ticket's full details and moves them across Android Parcels and Java serialization.
 * These are text fields, numeric ids for milestone, reporter, assignee and component, and a list
 * of CommentAllDetails. The Parcel constructor reads fields in the order writeToParcel writes
 * them. Comments travel as a typed list rebuilt through CommentAllDetails.CREATOR. Apart from
 * getAssignee_id, which clamps negative values to 0, the accessors are plain field reads and
 * writes.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketAllDetails implements Parcelable, Serializable {


    private int type;
    private String description_format;
    private String status;
    private String summary;
    private String description;
    private String resolution_description;
    private long id;
    private int number;
    private String resolution;
    private int priority;
    private int milestone_id;
    private int reporter_id;
    private int assignee_id;
    private int component_id;
    /**
     * Sent as a typed list, so each element must be a CommentAllDetails. A null list is written
     * with a -1 length and comes back null, while an empty list stays empty.
     */
    private ArrayList<CommentAllDetails> comments;




    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription_format() {
        return description_format;
    }

    public void setDescription_format(String description_format) {
        this.description_format = description_format;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResolution_description() {
        return resolution_description;
    }

    public void setResolution_description(String resolution_description) {
        this.resolution_description = resolution_description;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMilestone_id() {
        return milestone_id;
    }

    public void setMilestone_id(int milestone_id) {
        this.milestone_id = milestone_id;
    }

    public int getReporter_id() {
        return reporter_id;
    }

    public void setReporter_id(int reporter_id) {
        this.reporter_id = reporter_id;
    }

    /**
     * Any value at or below 0 reads as 0: an assignee_id of -1 gives 0, and 5 gives 5. The field
     * keeps the raw value and writeToParcel sends it unchanged, so a negative id survives
     * parcelling and is clamped again on read.
     */
    public int getAssignee_id() {
        return assignee_id > 0 ? assignee_id : 0;
    }

    public void setAssignee_id(int assignee_id) {
        this.assignee_id = assignee_id;
    }

    public int getComponent_id() {
        return component_id;
    }

    public void setComponent_id(int component_id) {
        this.component_id = component_id;
    }

    public ArrayList<CommentAllDetails> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentAllDetails> comments) {
        this.comments = comments;
    }

    /**
     * Leaves every field at its default: the ints and the long id 0, the strings and comments
     * null.
     */
    public TicketAllDetails(){
    }

    /**
     * Must keep its read order identical to writeToParcel. Reading id before component_id, for
     * example, would take a long from the bytes of two different int fields and shift everything
     * after it.
     */
    public TicketAllDetails(Parcel in) {
        summary = in.readString();
        resolution = in.readString();
        priority = in.readInt();
        milestone_id = in.readInt();
        reporter_id = in.readInt();
        assignee_id = in.readInt();
        component_id = in.readInt();
        id = in.readLong();
        description = in.readString();
        resolution_description = in.readString();
        status = in.readString();
        number = in.readInt();
        type = in.readInt();
        description_format = in.readString();
        // createTypedArrayList calls CommentAllDetails.CREATOR for each element, so no class
        // loader is needed. It returns null when writeTypedList was given null.
        comments = in.createTypedArrayList(CommentAllDetails.CREATOR);
    }

    /**
     * Android finds this static field by name. When Project calls readList, it is used to rebuild
     * each entry of the tickets list.
     */
    public static final Creator<TicketAllDetails> CREATOR = new Creator<TicketAllDetails>() {
        @Override
        public TicketAllDetails createFromParcel(Parcel in) {
            return new TicketAllDetails(in);
        }

        @Override
        public TicketAllDetails[] newArray(int size) {
            return new TicketAllDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor mirrors this order: summary and resolution, five ints, the long id,
     * three strings, number and type, then the description format and the comments.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(summary);
        dest.writeString(resolution);
        dest.writeInt(priority);
        dest.writeInt(milestone_id);
        dest.writeInt(reporter_id);
        dest.writeInt(assignee_id);
        dest.writeInt(component_id);
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeString(resolution_description);
        dest.writeString(status);
        dest.writeInt(number);
        dest.writeInt(type);
        dest.writeString(description_format);
        // writeTypedList writes each element's fields without a class name, which is why the
        // reader must name CommentAllDetails.CREATOR explicitly.
        dest.writeTypedList(comments);
    }
}
