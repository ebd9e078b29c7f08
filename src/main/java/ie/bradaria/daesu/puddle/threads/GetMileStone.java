/*
 * Fetches the tickets of a milestone off the main thread and stores them on a MileStone object.
 * doInBackground passes the field mMileStone to GrabJSON, which parses the body only when the
 * status line contains "200". parseJSON then maps each array element to TicketAllDetails with Gson
 * and sets the list with setTickets. onPostExecute hands the milestone to the MileStoneInterface
 * listener. A non-200 response, a network error or a parse failure still delivers the same
 * MileStone, with no tickets set by this task. The listener gets null only if an exception escapes
 * GrabJSON.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.interfaces.MileStoneInterface;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMileStone extends AsyncTask<String, Void, MileStone> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /**
     * Starts as an empty MileStone; GrabJSON and parseJSON fill and return this same object rather
     * than creating another.
     */
    MileStone mMileStone = new MileStone();
    private MileStoneInterface<MileStone> listener;
    HttpGet request;

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    public GetMileStone(Context ctx, HttpGet mHTTPGet, MileStoneInterface<MileStone> listener) {
        this.uContext = ctx;
        this.listener = listener;
        request = mHTTPGet;
    }

    @Override
    protected MileStone doInBackground(String... strings) {
        Log.i(TAG, "Getting MileStone tickets ...");
        try {
            mMileStone = GrabJSON(mMileStone, request);
        } catch (Exception e) {
            mMileStone = null;
        }


        return mMileStone;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(MileStone mMileStone) {
        super.onPostExecute(mMileStone);
        listener.onTaskComplete(mMileStone);
    }

    private MileStone GrabJSON(MileStone mMileStone, HttpGet request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            // A substring test on the whole status line: "HTTP/1.1 200 OK" passes and "HTTP/1.1
            // 404 Not Found" does not, but it matches "200" anywhere in that text.
            if (httpResponse.getStatusLine().toString().contains("200")) {
                try {
                    HttpEntity resEntityGet = httpResponse.getEntity();
                    if (resEntityGet != null) {
                        String response = EntityUtils.toString(resEntityGet);
                        JSONArray mJSONResponse = new JSONArray(response);
                        mMileStone = parseJSON(mJSONResponse, mMileStone);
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
        return mMileStone;
    }

    private MileStone parseJSON(JSONArray mJSONArray, MileStone mMileStone) {
        try {
            ArrayList<TicketAllDetails> mTickets = new ArrayList<TicketAllDetails>();
            // An empty array skips the loop, so setTickets still receives an empty list: zero
            // tickets, as opposed to tickets never being set.
            if (mJSONArray.length() > 0) {
                for (int i = 0; i < mJSONArray.length(); i++) {
                    // getJSONObject throws if an element is not an object. The outer catch then
                    // skips setTickets, so tickets already mapped from earlier elements are
                    // dropped.
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    TicketAllDetails mTicketModel = gson.fromJson(jsonString, TicketAllDetails.class);
                    mTickets.add(mTicketModel);
                }
            } 
            
            try {
                mMileStone.setTickets(mTickets);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mMileStone;
    }


}
