/*
 * Fetches the list of projects as a JSON array and wraps the parsed Project objects in a
 * ProjectsList for the listener on the UI thread. doInBackground hands the shared mProjectsList
 * field to GrabJSON. GrabJSON reads the body only when the status line mentions 200, then passes
 * the array to parseJSON, which stores the projects on that same ProjectsList. An exception
 * escaping GrabJSON makes the listener receive null.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectsList;
import ie.bradaria.daesu.puddle.interfaces.ProjectsInterface;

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

public class GetProjects extends AsyncTask<String,Void,ProjectsList>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private ProjectsInterface<ProjectsList> listener;
    /**
     * The same instance travels through GrabJSON and parseJSON and is what the listener receives
     * on success. Without a successful parse it stays without projects set.
     */
    ProjectsList mProjectsList = new ProjectsList();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetProjects(Context ctx, HttpGet mHTTPGet,
                       ProjectsInterface<ProjectsList> listener){
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected ProjectsList doInBackground(String... strings) {

        Log.i(TAG,"Getting Projects ...");

        // Grab Project details from Remote Server
        try{
            // The returned object is stored back in the field.
            mProjectsList = GrabJSON(mProjectsList,request);
        }catch(Exception e){
            // Null is the failure signal onTaskComplete must handle.
            mProjectsList = null;
        }
        return mProjectsList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



    @Override
    protected void onPostExecute(ProjectsList mProjectsList) {
        super.onPostExecute(mProjectsList);
        // Runs on the UI thread with the ProjectsList (filled or not) or null.
        listener.onTaskComplete(mProjectsList);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private ProjectsList GrabJSON(ProjectsList mProjectsList,HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            // Checks the status line text. For example, "HTTP/1.1 200 OK" passes, while a 401
            // response returns the list unfilled without reading the body.
            if (httpResponse.getStatusLine().toString().contains("200")) {
                try{
                    HttpEntity resEntityGet = httpResponse.getEntity();
                    if (resEntityGet != null) {
                        String response = EntityUtils.toString(resEntityGet);
                        // Text that is not a JSON array throws here. The catch below logs it and
                        // returns the list unfilled.
                        JSONArray  mJSONResponse = new JSONArray(response);
                        mProjectsList = parseJSON(mJSONResponse,mProjectsList);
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
        return mProjectsList;
    }

    private ProjectsList parseJSON(JSONArray mJSONArray, ProjectsList mProjects){

        try{
            // The list reaches the ProjectsList only after every element parses; one bad element
            // drops them all, while an empty array sets an empty list.
            ArrayList<Project> projects = new ArrayList<>();
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // Gson maps each element's keys onto Project fields by name.
                    Project mProjectModel = gson.fromJson(jsonString, Project.class);
                    projects.add(mProjectModel);
                }
            }
            mProjects.setProjects(projects);
        }catch (Exception e){
            e.printStackTrace();
        }
        return mProjects;
    }
}
