/*
 * Callback that passes a list of MileStone objects to its implementer.
 */
package ie.bradaria.daesu.puddle.interfaces;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;

import java.util.ArrayList;

public interface OnDataPass {
    public void onDataPass(ArrayList<MileStone> mileStones);
}
