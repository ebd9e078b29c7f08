package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One comment of a ticket, as the API returns it with the ticket's comments. It can travel in a
 * Parcel or through Java serialization.
 */
public class CommentAllDetails implements Parcelable, Serializable {


    private String body;
    private int author_id;
    private String created_at;


    public String getBody() {
        return body;
    }

    public int getAuthor_id() {
        return author_id;
    }

    /**
     * ISO 8601 without milliseconds, e.g. "2015-03-01T10:15:00Z".
     */
    public String getCreated_at() {
        return created_at;
    }

    /**
     * Reads a string, an int, then a string, in the order writeToParcel writes them.
     */
    protected CommentAllDetails(Parcel in) {
        body = in.readString();
        author_id = in.readInt();
        created_at = in.readString();
    }

    public static final Creator<CommentAllDetails> CREATOR = new Creator<CommentAllDetails>() {
        @Override
        public CommentAllDetails createFromParcel(Parcel in) {
            return new CommentAllDetails(in);
        }

        @Override
        public CommentAllDetails[] newArray(int size) {
            return new CommentAllDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeInt(author_id);
        dest.writeString(created_at);
    }
}
