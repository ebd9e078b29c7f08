package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One ticket status of a project: its name and its colour name (e.g. "green"). It can travel in a
 * Parcel or through Java serialization.
 */
public class Statuses implements Parcelable, Serializable {


    private String name;
    private String color;


    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them.
     */
    protected Statuses(Parcel in) {
        name = in.readString();
        color = in.readString();
    }

    public static final Creator<Statuses> CREATOR = new Creator<Statuses>() {
        @Override
        public Statuses createFromParcel(Parcel in) {
            return new Statuses(in);
        }

        @Override
        public Statuses[] newArray(int size) {
            return new Statuses[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(color);
    }
}
