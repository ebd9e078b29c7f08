/*
 * Holds a project's settings and the collections loaded for it (statuses, milestones, people,
 * components and tickets), plus the current user, involvement settings and activity details. It
 * moves all of this across Android Parcels and Java serialization. The Parcel constructor and
 * writeToParcel must keep one field order. Single nested objects go through writeParcelable and
 * readParcelable. Each list is preceded by a flag byte, so a null list stays null instead of
 * becoming empty.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Project implements Parcelable, Serializable {


    private PeopleDetails currentUser;
    private boolean archived;
    private String updated_at;
    private String title;
    private int account_id;
    private int id;
    private String short_name;
    private String description;
    private String theme;
    private int disk_usage;
    private ArrayList<Statuses> statuses;
    private ArrayList<MileStone> mileStones;
    private ArrayList<PeopleDetails> people;
    private ArrayList<Components> components;
    private ArrayList<TicketAllDetails> tickets;
    private ProjectInvolvements involvement;
    private ProjectActivityDetails projectActivityDetails;




    public ProjectActivityDetails getProjectActivityDetails() {
        return projectActivityDetails;
    }

    public void setProjectActivityDetails(ProjectActivityDetails projectActivityDetails) {
        this.projectActivityDetails = projectActivityDetails;
    }

    public ProjectInvolvements getInvolvement() {
        return involvement;
    }

    public void setInvolvement(ProjectInvolvements involvement) {
        this.involvement = involvement;
    }



    public int getDisk_usage() {
        return disk_usage;
    }

    public void setDisk_usage(int disk_usage) {
        this.disk_usage = disk_usage;
    }

    public PeopleDetails getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(PeopleDetails currentUser) {
        this.currentUser = currentUser;
    }

    public ArrayList<PeopleDetails> getPeople() {
        return people;
    }

    public void setPeople(ArrayList<PeopleDetails> people) {
        this.people = people;
    }

    public ArrayList<Components> getComponents() {
        return components;
    }

    public ArrayList<TicketAllDetails> getTickets() {
        return tickets;
    }

    public void setTickets(ArrayList<TicketAllDetails> tickets) {
        this.tickets = tickets;
    }

    public void setComponents(ArrayList<Components> components) {
        this.components = components;
    }

    public ArrayList<Statuses> getStatuses() {
        return statuses;
    }

    public void setStatuses(ArrayList<Statuses> statuses) {
        this.statuses = statuses;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public ArrayList<MileStone> getMileStones() {
        return mileStones;
    }

    public void setMileStones(ArrayList<MileStone> mileStones) {
        this.mileStones = mileStones;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Leaves lists and nested objects null, numbers 0 and archived false until the setters fill
     * them.
     */
    public Project() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Adding or removing a field on
     * only one side would misalign every following read.
     */
    protected Project(Parcel in) {
        currentUser = in.readParcelable(PeopleDetails.class.getClassLoader());
        // Any non-zero byte reads as true, matching the 0x01 or 0x00 written for archived.
        archived = in.readByte() != 0;
        updated_at = in.readString();
        title = in.readString();
        account_id = in.readInt();
        id = in.readInt();
        short_name = in.readString();
        description = in.readString();
        theme = in.readString();
        disk_usage = in.readInt();
        // Only 0x01 means a list follows; on any other byte nothing more is read for this list and
        // it stays null. readList fills the new list in place, using the class loader to rebuild
        // each element.
        if (in.readByte() == 0x01) {
            statuses = new ArrayList<Statuses>();
            in.readList(statuses, Statuses.class.getClassLoader());
        } else {
            statuses = null;
        }
        if (in.readByte() == 0x01) {
            mileStones = new ArrayList<MileStone>();
            in.readList(mileStones, MileStone.class.getClassLoader());
        } else {
            mileStones = null;
        }
        if (in.readByte() == 0x01) {
            people = new ArrayList<PeopleDetails>();
            in.readList(people, PeopleDetails.class.getClassLoader());
        } else {
            people = null;
        }
        if (in.readByte() == 0x01) {
            components = new ArrayList<Components>();
            in.readList(components, Components.class.getClassLoader());
        } else {
            components = null;
        }
        if (in.readByte() == 0x01) {
            tickets = new ArrayList<TicketAllDetails>();
            in.readList(tickets, TicketAllDetails.class.getClassLoader());
        } else {
            tickets = null;
        }
        // readParcelable returns null when null was written, so involvement and
        // projectActivityDetails may be null after unparceling.
        involvement = in.readParcelable(ProjectInvolvements.class.getClassLoader());
        projectActivityDetails = in.readParcelable(ProjectActivityDetails.class.getClassLoader());
    }

    /**
     * Android finds this static CREATOR by name to rebuild a Project; it delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable writes the class name before the object's own fields, or a null marker.
        // So currentUser may be null, and it is rebuilt with the PeopleDetails class loader on
        // read.
        dest.writeParcelable(currentUser, flags);
        dest.writeByte((byte) (archived ? 0x01 : 0x00));
        dest.writeString(updated_at);
        dest.writeString(title);
        dest.writeInt(account_id);
        dest.writeInt(id);
        dest.writeString(short_name);
        dest.writeString(description);
        dest.writeString(theme);
        dest.writeInt(disk_usage);
        // Each list is written as a presence byte, then, only when non-null, by writeList, which
        // stores the size and each element with a type tag. A null statuses gives just 0x00, while
        // an empty list gives 0x01 and a size of 0, so empty and null stay distinct.
        if (statuses == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(statuses);
        }
        if (mileStones == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mileStones);
        }
        if (people == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(people);
        }
        if (components == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(components);
        }
        if (tickets == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(tickets);
        }
        // These two come last, after all five list blocks; the constructor reads them at the same
        // position.
        dest.writeParcelable(involvement, flags);
        dest.writeParcelable(projectActivityDetails, flags);
    }

}
