package ie.bradaria.daesu.puddle.threads;

import android.content.Context;

import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;

import org.apache.http.client.methods.HttpPut;

/**
 * Sends a prepared PUT off the main thread and reports the response status line, not the body, to
 * the listener, as CreateTicket does.
 */
public class UpdateTicket extends CreateTicket {

    public UpdateTicket(Context ctx, HttpPut mHTTP, TicketPostInterface<String> listener) {
        super(ctx, mHTTP, listener);
    }
}
