package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A project's activity: its events and the id of the project they belong to. It can travel in a
 * Parcel or through Java serialization.
 */
public class ProjectActivityDetails implements Parcelable, Serializable {


    private ArrayList<Event> events;
    private int projectID;


    public ArrayList<Event> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }

    public int getProjectID() {
        return projectID;
    }

    public void setProjectID(int projectID) {
        this.projectID = projectID;
    }

    /**
     * Creates an instance with no events (null) and project id 0.
     */
    public ProjectActivityDetails() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Any change on one side must be
     * made on the other.
     */
    protected ProjectActivityDetails(Parcel in) {
        // Presence byte: 0x01 means a list follows, anything else leaves events null.
        if (in.readByte() == 0x01) {
            events = new ArrayList<Event>();
            in.readList(events, Event.class.getClassLoader());
        } else {
            events = null;
        }
        projectID = in.readInt();
    }

    public static final Creator<ProjectActivityDetails> CREATOR = new Creator<ProjectActivityDetails>() {
        @Override
        public ProjectActivityDetails createFromParcel(Parcel in) {
            return new ProjectActivityDetails(in);
        }

        @Override
        public ProjectActivityDetails[] newArray(int size) {
            return new ProjectActivityDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte precedes the list so the reader knows whether writeList data follows.
        if (events == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(events);
        }
        dest.writeInt(projectID);
    }
}
