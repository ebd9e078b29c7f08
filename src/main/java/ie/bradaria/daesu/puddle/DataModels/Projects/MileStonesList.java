/*
 * Wraps one list of MileStone objects as a single Serializable value; the list stays null until
 * setMileStones is called.
 */
package ie.bradaria.daesu.puddle.DataModels.Projects;

import java.io.Serializable;
import java.util.ArrayList;

public class MileStonesList implements Serializable {

    private ArrayList<MileStone> mileStones;


    public ArrayList<MileStone> getMileStones() {
        return mileStones;
    }

    public void setMileStones(ArrayList<MileStone> mileStones) {
        this.mileStones = mileStones;
    }
}
