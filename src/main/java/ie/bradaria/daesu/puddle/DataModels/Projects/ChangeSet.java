/*
 * Holds one change set's fields (two numeric ids and six text values) and moves them across
 * Android Parcels and Java serialization. In the code shown, instances are built only from a
 * Parcel through CREATOR. For that to work, writeToParcel and the Parcel constructor must keep the
 * same field order: two longs, then six strings. The getters and setters are plain field access,
 * and toString gives a readable dump.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ChangeSet implements Parcelable, Serializable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Swapping two readString calls
     * would silently put the revision into message. Moving a readLong would misread the bytes for
     * every later field.
     */
    protected ChangeSet(Parcel in) {
        repository_id = in.readLong();
        id = in.readLong();
        message = in.readString();
        revision = in.readString();
        author_name = in.readString();
        created_at = in.readString();
        committer_date = in.readString();
        committer_name = in.readString();
    }

    /**
     * Android looks up this field by name when unparceling, so it must stay public, static and
     * named CREATOR. createFromParcel only delegates to the protected constructor.
     */
    public static final Creator<ChangeSet> CREATOR = new Creator<ChangeSet>() {
        @Override
        public ChangeSet createFromParcel(Parcel in) {
            return new ChangeSet(in);
        }

        @Override
        public ChangeSet[] newArray(int size) {
            return new ChangeSet[size];
        }
    };

    public long getRepository_id() {
        return repository_id;
    }

    public void setRepository_id(long repository_id) {
        this.repository_id = repository_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCommitter_date() {
        return committer_date;
    }

    public void setCommitter_date(String committer_date) {
        this.committer_date = committer_date;
    }

    public String getCommitter_name() {
        return committer_name;
    }

    public void setCommitter_name(String committer_name) {
        this.committer_name = committer_name;
    }

    private long repository_id;
    private long id;
    private String message;
    private String revision;
    private String author_name;
    private String created_at;
    private String committer_date;
    private String committer_name;



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two longs go first and the strings follow in declaration order. A null string is
        // written as a null marker and comes back as null.
        dest.writeLong(repository_id);
        dest.writeLong(id);
        dest.writeString(message);
        dest.writeString(revision);
        dest.writeString(author_name);
        dest.writeString(created_at);
        dest.writeString(committer_date);
        dest.writeString(committer_name);
    }

    @Override
    public String toString() {
        // Strings are quoted and longs are not. For example, repository_id 3, id 7 and message fix
        // give ChangeSet{repository_id=3, id=7, message='fix', ...}, and a null field prints as
        // 'null'.
        final StringBuilder sb = new StringBuilder("ChangeSet{");
        sb.append("repository_id=").append(repository_id);
        sb.append(", id=").append(id);
        sb.append(", message='").append(message).append('\'');
        sb.append(", revision='").append(revision).append('\'');
        sb.append(", author_name='").append(author_name).append('\'');
        sb.append(", created_at='").append(created_at).append('\'');
        sb.append(", committer_date='").append(committer_date).append('\'');
        sb.append(", committer_name='").append(committer_name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
