/*
 * Fetches one person's details off the main thread. doInBackground runs GrabJSON, which executes
 * the GET request, reads the body as a JSON object and hands it to parseJSON, where Gson maps it
 * to PeopleDetails. onPostExecute passes the result to the CurrentUserInterface listener. Every
 * step writes and returns the shared mCurrentUser field, which starts null. A network error, a
 * non-object body or a Gson failure therefore leaves it null, and the listener receives null. The
 * response status is not checked before parsing.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.interfaces.CurrentUserInterface;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetCurrentUser extends AsyncTask<String, Void, PeopleDetails> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /**
     * Written by both GrabJSON and parseJSON and returned by doInBackground; stays null until a
     * Gson mapping succeeds.
     */
    PeopleDetails mCurrentUser;
    private CurrentUserInterface<PeopleDetails> listener;
    HttpGet request;

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /**
     * The listener parameter is the raw interface type, so any CurrentUserInterface is accepted;
     * onPostExecute always passes it a PeopleDetails or null.
     */
    public GetCurrentUser(Context ctx, HttpGet mHTTPGet, CurrentUserInterface listener) {
        this.uContext = ctx;
        this.listener = listener;
        request = mHTTPGet;
    }

    @Override
    protected PeopleDetails doInBackground(String... strings) {
        Log.i(TAG, "Getting Project People details ...");
        try {
            mCurrentUser = GrabJSON(request);
        } catch (Exception e) {
            mCurrentUser = null;
        }
        return mCurrentUser;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(PeopleDetails mCurrentUser) {
        super.onPostExecute(mCurrentUser);
        listener.onTaskComplete(mCurrentUser);
    }

    private PeopleDetails GrabJSON(HttpGet request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            try {
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    String response = EntityUtils.toString(resEntityGet);
                    // A body that is not a JSON object, such as a JSON array, throws here and is
                    // caught below, leaving mCurrentUser unchanged.
                    JSONObject mJSONResponse = new JSONObject(response);
                    mCurrentUser = parseJSON(mJSONResponse);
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
        return mCurrentUser;
    }

    private PeopleDetails parseJSON(JSONObject mJSONObject) {
        try {
            // The parsed object is turned back into text because it is this text that Gson maps
            // onto PeopleDetails.
            String jsonString = mJSONObject.toString();
            mCurrentUser = gson.fromJson(jsonString, PeopleDetails.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCurrentUser;
    }
}
