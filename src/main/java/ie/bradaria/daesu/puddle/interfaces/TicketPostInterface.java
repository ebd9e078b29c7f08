/*
 * Generic callback for one result; CreateTicket passes the response status line here.
 */
package ie.bradaria.daesu.puddle.interfaces;

public interface TicketPostInterface<T> {
    void onTaskComplete(T result);
}
