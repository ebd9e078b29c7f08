package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The comment record inside an activity event (the event's record.comment). parent_id is the id of
 * the ticket the comment belongs to. It can travel in a Parcel or through Java serialization.
 */
public class Comment implements Parcelable, Serializable {


    private long id;
    private long parent_id;
    private String body;


    public long getId() {
        return id;
    }

    public long getParent_id() {
        return parent_id;
    }

    public String getBody() {
        return body;
    }

    /**
     * Reads two longs, then the body, in the order writeToParcel writes them.
     */
    protected Comment(Parcel in) {
        id = in.readLong();
        parent_id = in.readLong();
        body = in.readString();
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parent_id);
        dest.writeString(body);
    }
}
