/*
 * Generic callback that hands one result of type T to its implementer.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface ProjectMileStonesInterface<T> {
    void onTaskComplete(T result);
}
