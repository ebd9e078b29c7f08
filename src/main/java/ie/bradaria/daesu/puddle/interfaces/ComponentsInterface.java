/*
 * Callback that hands a list of Components objects to its implementer.
 */
package ie.bradaria.daesu.puddle.interfaces;

import ie.bradaria.daesu.puddle.DataModels.Projects.Components;

import java.util.ArrayList;

public interface ComponentsInterface<T> {
    void onTaskComplete(ArrayList<Components> components);
}
