/*
 * Callback that hands a list of PeopleDetails objects to its implementer.
 */
package ie.bradaria.daesu.puddle.interfaces;

import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;

import java.util.ArrayList;

public interface PeopleDetailsInterface<T> {
    void onTaskComplete(ArrayList<PeopleDetails> result);
}
