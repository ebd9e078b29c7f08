/*
 * Fetches a JSON array over HTTP on a background thread and turns each element into a Components
 * object with Gson. The list is handed to the listener on the UI thread. doInBackground calls
 * GrabJSON, which runs the stored HttpGet, reads the body as text and passes the parsed array to
 * parseJSON. Both GrabJSON and parseJSON add to and return the shared mComponents field. An
 * exception escaping GrabJSON turns the result into null, and the strings passed to execute are
 * never read.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.Components;
import ie.bradaria.daesu.puddle.interfaces.ComponentsInterface;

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

public class GetProjectComponents extends AsyncTask<String,Void,ArrayList<Components>>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private ComponentsInterface<Components> listener;
    /**
     * parseJSON appends to this list in place and GrabJSON returns it. The listener therefore
     * receives this same object, unless doInBackground replaced it with null.
     */
    ArrayList<Components> mComponents = new ArrayList<>();

    GsonBuilder gsonb = new GsonBuilder();
    /**
     * One Gson instance is reused to convert every array element.
     */
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetProjectComponents(Context ctx, HttpGet mHTTPGet,
                                ComponentsInterface listener){
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected ArrayList<Components> doInBackground(String... strings) {

        Log.i(TAG,"Getting Project Component details ...");

        // Grab Project Component details from Remote Server
        try{
            // Runs the blocking network call here because doInBackground executes off the UI
            // thread.
            mComponents = GrabJSON(request);
        }catch(Exception e){
            // A null result is how failure reaches the listener, so onTaskComplete must accept
            // null.
            mComponents = null;
        }
        return mComponents;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



    @Override
    protected void onPostExecute(ArrayList<Components> mComponents) {
        super.onPostExecute(mComponents);
        // Runs on the UI thread with either the filled list, an empty list (no entity or an empty
        // array) or null.
        listener.onTaskComplete(mComponents);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private ArrayList<Components> GrabJSON(HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            // Blocks until the server answers. No status check is made, so any response body is
            // parsed as an array.
            HttpResponse httpResponse = client.execute(request);
            try{
                HttpEntity resEntityGet = httpResponse.getEntity();
                // With no entity the list stays as it was, normally empty.
                if (resEntityGet != null) {
                    String response = EntityUtils.toString(resEntityGet);
                    // A body that is not a JSON array throws here. The inner catch logs it and
                    // returns the list with nothing added.
                    JSONArray  mJSONResponse = new JSONArray(response);
                    mComponents = parseJSON(mJSONResponse);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }catch (ClientProtocolException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            // Runs on every path, including after a caught exception, to release the client's
            // connections.
            client.getConnectionManager().shutdown();
        }
        return mComponents;
    }

    private ArrayList<Components> parseJSON(JSONArray mJSONArray){

        try{
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // Gson fills Components fields whose names match the element's keys. Keys with
                    // no matching field are ignored.
                    Components mComponent = gson.fromJson(jsonString, Components.class);
                    // If element i fails, the loop stops. Elements 0 to i-1 stay in the list, so
                    // the listener can receive a partial list.
                    mComponents.add(mComponent);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mComponents;
    }
}
