package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wrapper around the list of projects, so the whole list can go into a Bundle. The list may be
 * null. It can travel in a Parcel or through Java serialization.
 */
public class ProjectsList implements Parcelable, Serializable {


    private ArrayList<Project> projects;


    public ArrayList<Project> getProjects() {
        return projects;
    }

    public void setProjects(ArrayList<Project> projects) {
        this.projects = projects;
    }

    /**
     * Creates an empty wrapper; the projects list starts null.
     */
    public ProjectsList() {
    }

    /**
     * Reads the presence byte and the list in the order writeToParcel writes them.
     */
    protected ProjectsList(Parcel in) {
        // Presence byte: 0x01 means a list follows, anything else leaves projects null.
        if (in.readByte() == 0x01) {
            projects = new ArrayList<Project>();
            in.readList(projects, Project.class.getClassLoader());
        } else {
            projects = null;
        }
    }

    public static final Creator<ProjectsList> CREATOR = new Creator<ProjectsList>() {
        @Override
        public ProjectsList createFromParcel(Parcel in) {
            return new ProjectsList(in);
        }

        @Override
        public ProjectsList[] newArray(int size) {
            return new ProjectsList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte precedes the list so the reader knows whether writeList data follows.
        if (projects == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(projects);
        }
    }
}
