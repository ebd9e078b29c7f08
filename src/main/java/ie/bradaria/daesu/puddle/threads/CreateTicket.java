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
    String mjson = "";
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
            mjson = GrabJSON(mjson, request);
        } catch (Exception e) {
            // null reaches the listener only for exceptions GrabJSON does not catch.
            mjson = null;
        }


        return mjson;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String mjson) {
        super.onPostExecute(mjson);
        // Runs on the main thread; the listener must not be null.
        listener.onTaskComplete(mjson);
    }

    private String GrabJSON(String mjson,HttpUriRequest request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse checkStatusCode = client.execute(request);


            try {
                HttpEntity resEntityGet = checkStatusCode.getEntity();
                if (resEntityGet != null) {
                    // The body is read only to consume it; its text is dropped.
                    EntityUtils.toString(resEntityGet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Status line text, e.g. "HTTP/1.1 201 Created"; on an I/O failure mjson keeps the
            // value passed in.
            mjson = checkStatusCode.getStatusLine().toString();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return mjson;
    }
}
