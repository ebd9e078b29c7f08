/*
 * Downloads a project's activity feed as a JSON array and turns it into a ProjectActivityDetails
 * holding a list of Event objects. Each element is first read as an Event by Gson. Its nested
 * "record" object is then checked for one of four keys, and that sub-object is parsed into a
 * Ticket, Comment, MileStone or ChangeSet and attached to the event. Only events that end up with
 * a nonzero type are kept. GrabJSON does the HTTP work and hands the array to parseJSON, and the
 * result goes to the listener on the UI thread, or null if an exception escapes GrabJSON.
 */
package ie.bradaria.daesu.puddle.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.bradaria.daesu.puddle.DataModels.Projects.ChangeSet;
import ie.bradaria.daesu.puddle.DataModels.Projects.Comment;
import ie.bradaria.daesu.puddle.DataModels.Projects.Event;
import ie.bradaria.daesu.puddle.DataModels.Projects.MileStone;
import ie.bradaria.daesu.puddle.DataModels.Projects.ProjectActivityDetails;
import ie.bradaria.daesu.puddle.DataModels.Projects.Ticket;
import ie.bradaria.daesu.puddle.interfaces.ProjectsDetailsInterface;
import ie.bradaria.daesu.puddle.utils.Constants;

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

public class GetProjectDetails extends AsyncTask<String,Void,ProjectActivityDetails>{

    private final String TAG = this.getClass().getSimpleName();
    private Context uContext;
    /* Our interface to send data back to activity */
    private ProjectsDetailsInterface<ProjectActivityDetails> listener;
    /**
     * The same instance is passed into GrabJSON and parseJSON and filled through setEvents. The
     * listener receives it even when no events were set.
     */
    ProjectActivityDetails mProjectActivityDetails = new ProjectActivityDetails();

    GsonBuilder gsonb = new GsonBuilder();
    Gson gson = gsonb.create();

    /* HTTP details of resources */
    HttpGet request;

    public GetProjectDetails(Context ctx, HttpGet mHTTPGet,
                             ProjectsDetailsInterface<ProjectActivityDetails> listener){
        this.uContext = ctx;
        this.listener = listener;
        this.request = mHTTPGet;
    }

    @Override
    protected ProjectActivityDetails doInBackground(String... strings) {

        // Grab Project details from Remote Server
        try{
            // The field is passed in explicitly and the returned object is stored back into it.
            mProjectActivityDetails = GrabJSON(mProjectActivityDetails,request);
        }catch(Exception e){
            // Null signals failure to the listener.
            mProjectActivityDetails = null;
        }
        return mProjectActivityDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ProjectActivityDetails mProjectActivityDetails) {
        super.onPostExecute(mProjectActivityDetails);
        // Runs on the UI thread with the filled details, unfilled details (empty or failed body)
        // or null.
        listener.onTaskComplete(mProjectActivityDetails);
    }

    /**
     * Method to grab the JSON from the remote server
     */
    private ProjectActivityDetails GrabJSON(ProjectActivityDetails mProjectActivityDetails, HttpGet request){

        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            // No status check is made, so the body of any response is treated as an event array.
            HttpResponse httpResponse = client.execute(request);
            try{
                HttpEntity resEntityGet = httpResponse.getEntity();
                if (resEntityGet != null) {
                    String response = EntityUtils.toString(resEntityGet);
                    // Skips parsing for an empty body or a single space, leaving the details
                    // without events instead of throwing. Other non-array text still throws, and
                    // the catch below logs it.
                    if(response != null && !response.equals("") && !response.equals(" ")){
                        JSONArray mJSONResponse = new JSONArray(response);
                        mProjectActivityDetails = parseJSON(mJSONResponse,mProjectActivityDetails);
                    }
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
        return mProjectActivityDetails;
    }

    private ProjectActivityDetails parseJSON(JSONArray mJSONArray, ProjectActivityDetails mProjectActivityDetails){

        try{
            // The list is created per call and only handed over at setEvents after the loop. An
            // exception on any element skips setEvents, so no events are set at all.
            ArrayList<Event> mEventsList = new ArrayList<>();
            if (mJSONArray.length() > 0){
                for (int i = 0 ; i < mJSONArray.length() ; i++){
                    JSONObject tmpJSONObj = mJSONArray.getJSONObject(i);
                    String jsonString = tmpJSONObj.toString();
                    // The whole element is mapped onto Event first. The record sub-objects below
                    // add the typed details on top.
                    Event mEvent = gson.fromJson(jsonString, Event.class);
                    // An element without "record" keeps only what Gson filled in, and usually
                    // fails the type check below.
                    if(tmpJSONObj.has("record")){
                        JSONObject jsonRecord = tmpJSONObj.getJSONObject("record");

                        // This is an else-if chain, so only the first key found, in the order
                        // ticket, comment, milestone, changeset, is used.
                        if(jsonRecord.has("ticket")){
                            JSONObject jsonTicket = jsonRecord.getJSONObject("ticket");
                            String jsonStringTicket = jsonTicket.toString();
                            Ticket mTicket = gson.fromJson(jsonStringTicket, Ticket.class);
                            // Copies the ticket number onto the event itself, next to the full
                            // Ticket.
                            mEvent.setTicket_number(mTicket.getNumber());
                            mEvent.setTicket(mTicket);
                            mEvent.setType(Constants.Ticket);
                        }else if(jsonRecord.has("comment")){
                            JSONObject jsonComment = jsonRecord.getJSONObject("comment");
                            String jsonStringComment = jsonComment.toString();
                            Comment mComment = gson.fromJson(jsonStringComment, Comment.class);
                            mEvent.setComment(mComment);
                            mEvent.setType(Constants.Comment);
                        }else if(jsonRecord.has("milestone")){
                            JSONObject jsonMileStone = jsonRecord.getJSONObject("milestone");
                            String jsonStringMilestone = jsonMileStone.toString();
                            MileStone mMileStone = gson.fromJson(jsonStringMilestone, MileStone.class);
                            mEvent.setMilestone(mMileStone);
                            mEvent.setType(Constants.MileStone);
                            // The milestone's id is stored as the event's milestone number.
                            mEvent.setMilestone_number(mMileStone.getId());

                        }else if(jsonRecord.has("changeset")){
                            JSONObject jsonCommit = jsonRecord.getJSONObject("changeset");
                            String jsonStringCommit = jsonCommit.toString();
                            ChangeSet mChangeSet = gson.fromJson(jsonStringCommit, ChangeSet.class);
                            mEvent.setChangeset(mChangeSet);
                            mEvent.setType(Constants.ChangeSet);
                            // The changeset's id is stored as the event's changeset number.
                            mEvent.setChangeset_number(mChangeSet.getId());
                        }
                    }

                    // Type 0 means no record key matched and Gson supplied no type. Such events
                    // are left out. For example, a record holding only an unknown key is dropped.
                    if(mEvent.getType() != 0){
                        mEventsList.add(mEvent);
                    }
                }
            }
            mProjectActivityDetails.setEvents(mEventsList);
        }catch (Exception e){
            e.printStackTrace();
        }
        return mProjectActivityDetails;
    }
}
