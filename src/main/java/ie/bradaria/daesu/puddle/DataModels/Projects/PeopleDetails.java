package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A person as the API returns it, for the current user and for a project's people. It can travel
 * in a Parcel or through Java serialization.
 */
public class PeopleDetails implements Parcelable, Serializable {


    private int id;
    private String first_name;
    private String last_name;
    private String username;
    private boolean is_administrator;


    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUsername() {
        return username;
    }

    public boolean isIs_administrator() {
        return is_administrator;
    }

    /**
     * Reads an int, three strings, then the administrator byte, in the order writeToParcel writes
     * them.
     */
    protected PeopleDetails(Parcel in) {
        id = in.readInt();
        first_name = in.readString();
        last_name = in.readString();
        username = in.readString();
        is_administrator = in.readByte() != 0;
    }

    public static final Creator<PeopleDetails> CREATOR = new Creator<PeopleDetails>() {
        @Override
        public PeopleDetails createFromParcel(Parcel in) {
            return new PeopleDetails(in);
        }

        @Override
        public PeopleDetails[] newArray(int size) {
            return new PeopleDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(username);
        dest.writeByte((byte) (is_administrator ? 0x01 : 0x00));
    }
}
