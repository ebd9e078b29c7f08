package ie.bradaria.daesu.puddle.threads;

import android.content.Context;

import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;

import org.apache.http.client.methods.HttpPost;

/**
 * Sends a prepared comment POST off the main thread and reports the response status line, not the
 * body, to the listener, as CreateTicket does.
 */
public class PostTicketComment extends CreateTicket {

    public PostTicketComment(Context ctx, HttpPost mHTTP, TicketPostInterface<String> listener) {
        super(ctx, mHTTP, listener);
    }
}
