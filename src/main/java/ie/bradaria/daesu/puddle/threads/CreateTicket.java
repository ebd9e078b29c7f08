/*
 * Executes an HTTP request that the caller has fully built, since the task adds no headers, URI or
 * body of its own. doInBackground calls grabStatusLine, which runs the request with a new
 * DefaultHttpClient, reads the response body and throws it away, and returns the status line text.
 * onPostExecute then passes that string to the TicketPostInterface listener on the main thread. An
 * empty string or null reaching the listener means the request did not complete.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ie.bradaria.daesu.puddle.interfaces.TicketPostInterface;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends a prepared request off the main thread and reports the response status line, not the
 * body, to the listener.
 */
public class CreateTicket extends AsyncTask<String, Void, String> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /**
     * Starts as an empty string and is passed into grabStatusLine, so a ClientProtocolException or
     * IOException there gives the listener "" rather than null.
     */
    String mStatusLine = "";
    private TicketPostInterface<String> listener;
    HttpUriRequest request;

    public CreateTicket(Context ctx, HttpUriRequest mHTTP, TicketPostInterface<String> listener) {
        this.uContext = ctx;
        this.listener = listener;
        request = mHTTP;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.i(TAG, "Getting Ticket details ...");
        try {
            mStatusLine = grabStatusLine(mStatusLine, request);
        } catch (Exception e) {
            // null reaches the listener only for exceptions grabStatusLine does not catch.
            mStatusLine = null;
        }


        return mStatusLine;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String mStatusLine) {
        super.onPostExecute(mStatusLine);
        listener.onTaskComplete(mStatusLine);
    }

    private String grabStatusLine(String mStatusLine,HttpUriRequest request) {
        // A fresh client per call, whose connection manager the finally block shuts down after
        // success or failure, so nothing is kept between tasks.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);


            try {
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    // The body is read only to consume it; its text is never kept, and a failure
                    // while reading it is logged without losing the status line.
                    EntityUtils.toString(resEntityGet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Status line text, e.g. "HTTP/1.1 201 Created"; on an I/O failure mStatusLine keeps the
            // value passed in.
            mStatusLine = httpResponse.getStatusLine().toString();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return mStatusLine;
    }
}
