/*
 * Generic callback for one result; PuddleService's listener receives ProjectActivityDetails here.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface ProjectsDetailsInterface<T> {
    void onTaskComplete(T result);
}
