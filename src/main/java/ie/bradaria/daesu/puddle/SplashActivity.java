package ie.bradaria.daesu.puddle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ie.bradaria.daesu.puddle.interfaces.AuthInterface;
import ie.bradaria.daesu.puddle.threads.UnfuddleAuth;
import ie.bradaria.daesu.puddle.utils.SharePrefsOscured;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

/**
 * Entry screen. It checks the stored account against the API, then opens either the project list
 * or the add-account screen. It finishes in both cases so that Back does not return here.
 */
public class SplashActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    private String domain;
    private String base64EncodedCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        getCredentialsAndAuth();


    }


    private void getCredentialsAndAuth() {
        //if we have an instance stored then connect using that
        SharedPreferences prefs = new SharePrefsOscured(this,getSharedPreferences("puddle", Context.MODE_PRIVATE));
        //The get the site details
        domain = prefs.getString("d", null);
        base64EncodedCredentials = prefs.getString("up", null);

        //If there are no saved authentication credentials call the add account activity to get them.

        if (domain != null) {

            try {
                HttpGet request = new HttpGet();
                //add the header to the request
                request.addHeader("Authorization", "Basic " + base64EncodedCredentials);
                //Set it to return json rather than the default xml
                request.addHeader("Accept", "application/json");

                //Set the URL to load.

                String theUrl = "https://" + domain + ".unfuddle.com/api/v1/projects.json";

                // If the subdomain produces an invalid URI, the add-account screen is opened as
                // for refused credentials.
                request.setURI(new URI(theUrl));

                //Execute the async task and assign an interface to handle the result
                new UnfuddleAuth(this, request, new AuthListener()).execute();

            } catch (URISyntaxException e) {
                e.printStackTrace();
                new AuthListener().onTaskComplete(false);
            }


        } else {

            showAddAccountActivity();
            finish();
        }
    }


    private void showProjectList(){

        Intent i = new Intent(this,ProjectSelectActivity.class);
        startActivity(i);
    }


    private void showAddAccountActivity() {
        Intent i = new Intent(this,AddAccountActivity.class);
        startActivity(i);


    }

    //Implements an interface from the authorization async task in order to return a result
    public class AuthListener implements AuthInterface<Boolean> {
        @Override
        public void onTaskComplete(Boolean result) {
            // A true result means the projects request succeeded with the stored credentials.
            // Anything else sends the user to enter the account again.
            if (result) {
                showProjectList();
                finish();
            } else {
                showAddAccountActivity();
                finish();
            }
        }
    }


}
