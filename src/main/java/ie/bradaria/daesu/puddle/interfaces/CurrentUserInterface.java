/*
 * Generic callback for one result of type T; GetCurrentUser passes PeopleDetails here.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface CurrentUserInterface<T> {
    void onTaskComplete(T result);
}
