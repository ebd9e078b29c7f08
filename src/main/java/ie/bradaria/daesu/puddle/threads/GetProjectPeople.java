/*
 * Fetches the people on a project as a JSON array and delivers them as a list of PeopleDetails to
 * the listener on the UI thread. doInBackground calls GrabJSON, which executes the HttpGet, reads
 * the body and replaces the mPeopleDetailsList field with the new list built by parseJSON. If an
 * exception escapes GrabJSON, the listener gets null instead.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.interfaces.PeopleDetailsInterface;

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

public class GetProjectPeople extends AsyncTask<String,Void,ArrayList<PeopleDetails>>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private PeopleDetailsInterface<PeopleDetails> listener;
    /**
     * Starts empty. It is only replaced when a body is read and parsed, so a response with no
     * entity delivers this empty list.
     */
    ArrayList<PeopleDetails> mPeopleDetailsList = new ArrayList<>();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetProjectPeople(Context ctx, HttpGet mHTTPGet,
                            PeopleDetailsInterface listener){
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected ArrayList<PeopleDetails> doInBackground(String... strings) {

        Log.i(TAG,"Getting Project People details ...");

        // Grab Project People details from Remote Server
        try{
            // The field is passed in, but GrabJSON writes its result straight to the field and
            // also returns it.
            mPeopleDetailsList = GrabJSON(mPeopleDetailsList,request);
        }catch(Exception e){
            // Null tells the listener the fetch failed.
            mPeopleDetailsList = null;
        }
        return mPeopleDetailsList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



    @Override
    protected void onPostExecute(ArrayList<PeopleDetails> mPeopleDetails) {
        super.onPostExecute(mPeopleDetails);
        // Runs on the UI thread with the parsed list, an empty list or null.
        listener.onTaskComplete(mPeopleDetails);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private ArrayList<PeopleDetails> GrabJSON(ArrayList<PeopleDetails> mPeopleDetails, HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            // There is no status check, so any response body is parsed as an array of people.
            HttpResponse httpResponse = client.execute(request);
            try{
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    String response = EntityUtils.toString(resEntityGet);
                    // A non-array body throws here. The catch logs it and leaves the field as the
                    // empty list.
                    JSONArray  mJSONResponse = new JSONArray(response);
                    mPeopleDetailsList = parseJSON(mJSONResponse,mPeopleDetailsList);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }catch (ClientProtocolException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            // Runs on every path so the client's connections are released.
            client.getConnectionManager().shutdown();
        }
        return mPeopleDetailsList;
    }

    private ArrayList<PeopleDetails> parseJSON(JSONArray mJSONArray, ArrayList<PeopleDetails> mPeopleDetailsList){

        // A fresh list is returned instead of appending to the argument, so the list passed in is
        // left unchanged.
        ArrayList<PeopleDetails> mPeopleList = new ArrayList<>();
        try{
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // Gson fills PeopleDetails fields from keys with matching names.
                    PeopleDetails mPerson = gson.fromJson(jsonString, PeopleDetails.class);
                    mPeopleList.add(mPerson);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returned even after a caught exception. If element 3 fails, for example, the caller gets
        // elements 0 to 2.
        return mPeopleList;
    }
}
