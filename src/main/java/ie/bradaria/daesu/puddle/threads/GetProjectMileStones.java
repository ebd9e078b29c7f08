/*
 * Fetches a project's milestones as a JSON array and wraps them in a MileStonesList for the
 * listener on the UI thread. doInBackground passes the shared mMileStonesList field to GrabJSON.
 * GrabJSON reads the body only when the status line mentions 200, then hands the array to
 * parseJSON, which builds a list of MileStone objects and stores it with setMileStones. An
 * exception escaping GrabJSON makes the result null.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStonesList;
import ie.bradaria.daesu.puddle.interfaces.ProjectMileStonesInterface;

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

public class GetProjectMileStones extends AsyncTask<String,Void,MileStonesList>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private ProjectMileStonesInterface<MileStonesList> listener;
    /**
     * This one instance is filled and returned by GrabJSON and parseJSON. It is also the object
     * onPostExecute delivers.
     */
    MileStonesList mMileStonesList = new MileStonesList();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetProjectMileStones(Context ctx, HttpGet mHTTPGet,
                          ProjectMileStonesInterface<MileStonesList> listener){
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected MileStonesList doInBackground(String... strings) {

        Log.i(TAG,"Getting Projects ...");

        // Grab Project milestones from Remote Server
        try{
            // Stores the returned object back into the field that onPostExecute reads.
            mMileStonesList = GrabJSON(mMileStonesList,request);
        }catch(Exception e){
            // Null here is what onPostExecute passes on as the failure result.
            mMileStonesList = null;
        }
        return mMileStonesList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



    @Override
    protected void onPostExecute(MileStonesList mMileStones) {
        // Uses the field rather than the parameter. Both hold what doInBackground returned, since
        // that method also assigned the field.
        super.onPostExecute(mMileStonesList);
        listener.onTaskComplete(mMileStonesList);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private MileStonesList GrabJSON(MileStonesList mMileStonesList, HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            // Matches on the status line text. For example, "HTTP/1.1 200 OK" contains "200" and
            // is read. For a 404 the body is skipped and the list is returned without milestones
            // set.
            if (httpResponse.getStatusLine().toString().contains("200")) {
                try{
                    HttpEntity resEntityGet = httpResponse.getEntity();
                    if (resEntityGet != null) {
                        String response = EntityUtils.toString(resEntityGet);
                        // A non-array body throws here. The catch below logs it and leaves the
                        // list unfilled.
                        JSONArray  mJSONResponse = new JSONArray(response);
                        mMileStonesList = parseJSON(mJSONResponse,mMileStonesList);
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
        return mMileStonesList;
    }

    private MileStonesList parseJSON(JSONArray mJSONArray, MileStonesList mMileStonesList){

        try{
            // Built separately and set only after every element parses. One failing element leaves
            // setMileStones uncalled, while an empty array sets an empty list.
            ArrayList<MileStone> mMileStones = new ArrayList<>();
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // Gson maps each element's keys onto MileStone fields by name.
                    MileStone mMileStoneModel = gson.fromJson(jsonString, MileStone.class);
                    mMileStones.add(mMileStoneModel);
                }
            }
            mMileStonesList.setMileStones(mMileStones);
        }catch (Exception e){
            e.printStackTrace();
        }
        return mMileStonesList;
    }
}
