package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ie.bradaria.daesu.puddle.interfaces.AuthInterface;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends a prepared, authenticated GET off the main thread and tells the listener whether the
 * server accepted the credentials: true only for a 200 answer, false for any other status or when
 * the request fails (for example a subdomain that doesn't resolve).
 */
public class UnfuddleAuth extends AsyncTask<String, Void, Boolean> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private AuthInterface<Boolean> listener;
    Boolean isAuthenticated = false;

    /* HTTP details of resources */
    HttpGet request;

    public UnfuddleAuth(Context ctx, HttpGet mHTTPGet, AuthInterface<Boolean> listener) {
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        Log.i(TAG, "Authenticating ...");
        try {
            isAuthenticated = GrabStatus(request);
        } catch (Exception e) {
            // Any failure the request does not catch itself counts as not authenticated.
            e.printStackTrace();
            isAuthenticated = false;
        }
        return isAuthenticated;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean isAuthenticated) {
        super.onPostExecute(isAuthenticated);
        // Runs on the main thread; the result is never null.
        listener.onTaskComplete(isAuthenticated);
    }

    /**
     * Runs the request and returns true only when the status code is 200.
     */
    private Boolean GrabStatus(HttpGet request) {
        boolean ok = false;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            ok = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

            try {
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    // The body is read only to consume it.
                    EntityUtils.toString(resEntityGet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return ok;
    }
}
