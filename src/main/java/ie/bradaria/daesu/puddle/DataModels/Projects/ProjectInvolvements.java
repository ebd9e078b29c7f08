/*
 * Holds a project id and six text values, one each for messages, milestones, notebooks, people,
 * source and tickets, and moves them across Android Parcels and Java serialization. The Parcel
 * constructor and writeToParcel share one order: the six strings in declaration order, then
 * project_id. The two must be changed together.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProjectInvolvements implements Parcelable, Serializable {


    /**
     * The strings are stored as given, with no parsing or checking here, and any of them may be
     * null.
     */
    private String messages;
    private String milestones;
    private String notebooks;
    private String people;
    private String source;
    private String tickets;
    private int project_id;


    public int getProject_id() {
        return project_id;
    }

    public void setProject_id(int project_id) {
        this.project_id = project_id;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getMilestones() {
        return milestones;
    }

    public void setMilestones(String milestones) {
        this.milestones = milestones;
    }

    public String getNotebooks() {
        return notebooks;
    }

    public void setNotebooks(String notebooks) {
        this.notebooks = notebooks;
    }

    public String getPeople() {
        return people;
    }

    public void setPeople(String people) {
        this.people = people;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTickets() {
        return tickets;
    }

    public void setTickets(String tickets) {
        this.tickets = tickets;
    }

    /**
     * Leaves every string null and project_id 0 until the setters run.
     */
    public ProjectInvolvements() {
    }

    /**
     * Reads six strings, then one int, matching writeToParcel. A string written as null comes back
     * as null.
     */
    protected ProjectInvolvements(Parcel in) {
        messages = in.readString();
        milestones = in.readString();
        notebooks = in.readString();
        people = in.readString();
        source = in.readString();
        tickets = in.readString();
        project_id = in.readInt();
    }

    /**
     * Android finds this static field by name to rebuild instances, including when Project reads
     * its involvement through readParcelable.
     */
    public static final Creator<ProjectInvolvements> CREATOR = new Creator<ProjectInvolvements>() {
        @Override
        public ProjectInvolvements createFromParcel(Parcel in) {
            return new ProjectInvolvements(in);
        }

        @Override
        public ProjectInvolvements[] newArray(int size) {
            return new ProjectInvolvements[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messages);
        dest.writeString(milestones);
        dest.writeString(notebooks);
        dest.writeString(people);
        dest.writeString(source);
        dest.writeString(tickets);
        dest.writeInt(project_id);
    }
}
