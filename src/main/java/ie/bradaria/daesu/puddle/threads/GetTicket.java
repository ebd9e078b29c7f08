/*
 * Fetches ticket data as a JSON array and delivers a list of TicketAllDetails to the listener on
 * the UI thread. doInBackground passes the shared mTickets field to GrabJSON. GrabJSON reads the
 * body only when the status line mentions 200 and hands the array to parseJSON, which appends each
 * converted element to that same list. If an exception escapes GrabJSON, the listener receives
 * null.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.TicketAllDetails;
import ie.bradaria.daesu.puddle.interfaces.TicketInterface;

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

public class GetTicket extends AsyncTask<String,Void,ArrayList<TicketAllDetails>>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private TicketInterface<ArrayList<TicketAllDetails>> listener;
    /**
     * parseJSON appends to this list in place, so it is the object the listener normally receives.
     */
    ArrayList<TicketAllDetails> mTickets = new ArrayList<>();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetTicket(Context ctx, HttpGet mHTTPGet, TicketInterface<ArrayList<TicketAllDetails>> listener){

        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected ArrayList<TicketAllDetails> doInBackground(String... strings) {

        Log.i(TAG,"Getting Projects ...");

        // Grab ticket details from Remote Server
        try{
            // The same list goes in and comes back, and is stored back in the field.
            mTickets = GrabJSON(mTickets,request);
        }catch(Exception e){
            // Null marks a failed fetch for the listener.
            mTickets = null;
        }
        return mTickets;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



    @Override
    protected void onPostExecute(ArrayList<TicketAllDetails> mTickets) {
        super.onPostExecute(mTickets);
        // Runs on the UI thread with the filled list, an empty list or null.
        listener.onTaskComplete(mTickets);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private ArrayList<TicketAllDetails> GrabJSON(ArrayList<TicketAllDetails> mTickets, HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            // Matches on the status line text. For example, "HTTP/1.1 200 OK" is read, while any
            // status line without "200" returns the list empty.
            if (httpResponse.getStatusLine().toString().contains("200")) {
                try{
                    HttpEntity resEntityGet = httpResponse.getEntity();
                    if (resEntityGet != null) {
                        String response = EntityUtils.toString(resEntityGet);
                        // A non-array body throws here. The catch below logs it and the list stays
                        // empty.
                        JSONArray  mJSONResponse = new JSONArray(response);
                        mTickets = parseJSON(mJSONResponse,mTickets);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch (ClientProtocolException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            // Runs on every path so the client's connections are released.
            client.getConnectionManager().shutdown();
        }
        return mTickets;
    }

    private ArrayList<TicketAllDetails> parseJSON(JSONArray mJSONArray, ArrayList<TicketAllDetails> mTickets){

        try{
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // Gson maps each element's keys onto TicketAllDetails fields by name.
                    TicketAllDetails mTicketModel = gson.fromJson(jsonString, TicketAllDetails.class);
                    // Elements added before a failing one remain. For two good elements followed
                    // by a bad one, the list holds two.
                    mTickets.add(mTicketModel);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mTickets;
    }
}
