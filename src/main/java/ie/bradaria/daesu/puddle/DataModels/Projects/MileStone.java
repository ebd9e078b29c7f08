package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Milestone as the API returns it, plus the tickets fetched for it. It can travel in a Parcel or
 * through Java serialization.
 */
public class MileStone implements Parcelable, Serializable {


    private long id;
    private String title;
    private String description;
    private boolean completed;
    private boolean archived;
    private String due_on;
    private String updated_at;
    private ArrayList<TicketAllDetails> tickets;


    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * A date only, "yyyy-MM-dd", or null when the milestone has no due date.
     */
    public String getDue_on() {
        return due_on;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public ArrayList<TicketAllDetails> getTickets() {
        return tickets;
    }

    public void setTickets(ArrayList<TicketAllDetails> tickets) {
        this.tickets = tickets;
    }

    /**
     * Creates an empty milestone with no tickets; GetMileStone fills in the tickets.
     */
    public MileStone() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Any change on one side must be
     * made on the other.
     */
    protected MileStone(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        // Each boolean is carried as one byte, and any nonzero value reads as true.
        completed = in.readByte() != 0;
        archived = in.readByte() != 0;
        due_on = in.readString();
        updated_at = in.readString();
        // Presence byte: 0x01 means a list follows, anything else leaves tickets null.
        if (in.readByte() == 0x01) {
            tickets = new ArrayList<TicketAllDetails>();
            in.readList(tickets, TicketAllDetails.class.getClassLoader());
        } else {
            tickets = null;
        }
    }

    public static final Creator<MileStone> CREATOR = new Creator<MileStone>() {
        @Override
        public MileStone createFromParcel(Parcel in) {
            return new MileStone(in);
        }

        @Override
        public MileStone[] newArray(int size) {
            return new MileStone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeByte((byte) (completed ? 0x01 : 0x00));
        dest.writeByte((byte) (archived ? 0x01 : 0x00));
        dest.writeString(due_on);
        dest.writeString(updated_at);
        // A presence byte precedes the list so the reader knows whether writeList data follows.
        if (tickets == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(tickets);
        }
    }
}
