package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One component of a project, as the API returns it. It can travel in a Parcel or through Java
 * serialization.
 */
public class Components implements Parcelable, Serializable {


    private long id;
    private String name;


    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the long id, then the name, in the order writeToParcel writes them.
     */
    protected Components(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public static final Creator<Components> CREATOR = new Creator<Components>() {
        @Override
        public Components createFromParcel(Parcel in) {
            return new Components(in);
        }

        @Override
        public Components[] newArray(int size) {
            return new Components[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }
}
