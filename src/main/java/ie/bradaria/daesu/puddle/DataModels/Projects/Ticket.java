package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The ticket record inside an activity event (the event's record.ticket). It can travel in a
 * Parcel or through Java serialization.
 */
public class Ticket implements Parcelable, Serializable {


    private long id;
    private long number;
    private String summary;
    private int priority;


    public long getId() {
        return id;
    }

    public long getNumber() {
        return number;
    }

    public String getSummary() {
        return summary;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Reads two longs, a string, then an int, in the order writeToParcel writes them.
     */
    protected Ticket(Parcel in) {
        id = in.readLong();
        number = in.readLong();
        summary = in.readString();
        priority = in.readInt();
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(number);
        dest.writeString(summary);
        dest.writeInt(priority);
    }
}
