package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.interfaces.TicketAllDetailsInterface;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches one ticket with its comments (a JSON object with a "comments" array) and hands it to
 * the listener as a TicketAllDetails whose comments are set from that array.
 */
public class GetTicketDetails extends AsyncTask<String, Void, TicketAllDetails> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private TicketAllDetailsInterface<TicketAllDetails> listener;
    /**
     * Starts non-null, so a failed or non-200 fetch still delivers a TicketAllDetails, with no
     * fields or comments set.
     */
    TicketAllDetails mTicketAllDetails = new TicketAllDetails();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetTicketDetails(Context ctx, HttpGet mHTTPGet,
                            TicketAllDetailsInterface<TicketAllDetails> listener) {
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected TicketAllDetails doInBackground(String... strings) {
        Log.i(TAG, "Getting Ticket details ...");
        try {
            mTicketAllDetails = GrabJSON(mTicketAllDetails, request);
        } catch (Exception e) {
            // null reaches the listener only for exceptions GrabJSON does not catch.
            mTicketAllDetails = null;
        }
        return mTicketAllDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(TicketAllDetails mTicketAllDetails) {
        super.onPostExecute(mTicketAllDetails);
        // Runs on the main thread; the listener must not be null.
        listener.onTaskComplete(mTicketAllDetails);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private TicketAllDetails GrabJSON(TicketAllDetails mTicketAllDetails, HttpGet request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            // Substring match on the whole status line, e.g. "HTTP/1.1 200 OK"; any other status
            // skips parsing.
            if (httpResponse.getStatusLine().toString().contains("200")) {
                try {
                    HttpEntity resEntityGet = httpResponse.getEntity();
                    if (resEntityGet != null) {
                        String response = EntityUtils.toString(resEntityGet);
                        // Gson maps the ticket's fields and its "comments" array.
                        mTicketAllDetails = gson.fromJson(response, TicketAllDetails.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return mTicketAllDetails;
    }
}
