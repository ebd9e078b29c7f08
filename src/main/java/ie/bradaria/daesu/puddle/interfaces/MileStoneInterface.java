/*
 * Generic callback for one result; GetMileStone passes its MileStone here.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface MileStoneInterface<T> {
    void onTaskComplete(T result);
}
