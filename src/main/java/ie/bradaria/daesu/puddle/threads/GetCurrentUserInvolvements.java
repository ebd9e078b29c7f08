/*
 * Fetches a JSON array of project involvements and links each one to the project it names, within
 * a ProjectsList given to the constructor. doInBackground runs GrabJSON, which executes the GET
 * request, parses the body as a JSON array and passes it to parseJSON. There Gson maps every
 * element to a ProjectInvolvements, and each project whose id equals an involvement's project_id
 * gets it through setInvolvement. The task reports nothing back: doInBackground returns an empty
 * string and onPostExecute calls no listener. Its only effect is those setInvolvement calls, made
 * on the background thread on the projects that getProjects returns.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.PeopleDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Project;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectInvolvements;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectsList;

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

public class GetCurrentUserInvolvements extends AsyncTask<String, Void, String> {

    private final String TAG = getClass().getSimpleName();
    private Context uContext;
    /**
     * Supplied by the caller; parseJSON reads its projects and calls setInvolvement on them rather
     * than building a new list.
     */
    ProjectsList mProjectsList;
    PeopleDetails mCurrentUser;
    HttpGet request;

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    public GetCurrentUserInvolvements(Context ctx, HttpGet mHTTPGet, ProjectsList pList, PeopleDetails currentUser) {
        this.uContext = ctx;
        mProjectsList = pList;
        mCurrentUser = currentUser;
        request = mHTTPGet;
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.i(TAG, "Getting Project People details ...");
        try {
            GrabJSON(request);
        } catch (Exception e) {
            mCurrentUser = null;
        }


        return "";
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    private String GrabJSON(HttpGet request) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = client.execute(request);

            try {
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    String response = EntityUtils.toString(resEntityGet);
                    // A body that is not a JSON array throws here and is caught below, so no
                    // project gets an involvement.
                    JSONArray mJSONResponse = new JSONArray(response);
                    parseJSON(mJSONResponse);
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
        return "";
    }

    private String parseJSON(JSONArray mJSONArr) {
        ArrayList<ProjectInvolvements> mArrInvolvements = new ArrayList<ProjectInvolvements>();

        try {
            ProjectInvolvements mInvolvement;
            for (int i = 0; i < mJSONArr.length(); i++) {
                String jsonString = mJSONArr.get(i).toString();
                mInvolvement = gson.fromJson(jsonString, ProjectInvolvements.class);
                // Gson returns null for an element written as JSON null, whose text is "null";
                // such entries are skipped so the matching loop never sees them.
                if (mInvolvement != null) {
                    mArrInvolvements.add(mInvolvement);
                }
            }

            // attach each involvement to the project it belongs to
            for (int i = 0; i < mProjectsList.getProjects().size(); i++) {
                Project mProject = mProjectsList.getProjects().get(i);
                for (ProjectInvolvements m : mArrInvolvements) {
                    // When several involvements share a project id, the last one in the response
                    // is kept, because each later match calls setInvolvement again.
                    if (mProject.getId() == m.getProject_id()){
                        mProject.setInvolvement(m);
                    }
                }


            }

        } catch (Exception e) {
            // An exception while mapping elements stops the method before any project is updated.
            // One in the matching loop leaves the projects already visited updated and the rest
            // untouched.
            e.printStackTrace();
        }
        return "";
    }
}
