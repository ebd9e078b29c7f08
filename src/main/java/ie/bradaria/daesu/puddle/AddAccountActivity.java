/*
 * Collects an Unfuddle subdomain, username and password, checks them by sending a
 * Basic-authenticated GET for the account's projects list, and stores them only when that check
 * succeeds. A click on the login button validates the fields, locks them and calls
 * AuthWithUnfuddle, which builds the request and hands it to UnfuddleAuth together with an
 * AuthListener. AuthListener receives the outcome: success saves the credentials and restarts at
 * SplashActivity, while failure clears and unlocks the form. The username, password, subdomain and
 * base64EncodedCredentials fields are written when the button is clicked and read later, after the
 * request returns.
 */
package ie.bradaria.daesu.puddle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ie.bradaria.daesu.puddle.interfaces.AuthInterface;
import ie.bradaria.daesu.puddle.threads.UnfuddleAuth;
import ie.bradaria.daesu.puddle.utils.SharePrefsOscured;
import ie.bradaria.daesu.puddle.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;

public class AddAccountActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	private EditText editTextSubdomain;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private Button buttonLogin;
	private static Context ctx;
	private String username,password,subdomain;
	private static boolean STATE = true;
	/**
	 * Holds the encoded credentials built for the request, so saveCredentials stores exactly the
	 * value that passed the check.
	 */
	private String base64EncodedCredentials;
	ProgressBar progressBar;
	private String screenName = "Add Account";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_auth);

		// Get tracker.
        Tracker t = ((MainApplication) getApplication()).getTracker(
            MainApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(screenName);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
		
		ctx = getApplicationContext();

		editTextSubdomain = (EditText)findViewById(R.id.editTextSubdomain);
		editTextUsername = (EditText)findViewById(R.id.editTextUsername);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);

		buttonLogin = (Button)findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Values are read at click time and kept in fields because AuthWithUnfuddle, the
				// listener and saveCredentials all use them after this method returns.
				subdomain = editTextSubdomain.getText().toString();
				username = editTextUsername.getText().toString();
				password = editTextPassword.getText().toString();
				boolean noError = true;
				
				// The else-if chain marks only the first empty field; with subdomain and password
				// both empty, only the subdomain shows an error until it is filled in.
				if(subdomain.equals("")){
					editTextSubdomain.setError(Utils.getStringRes(getApplicationContext(), R.string.empty_edit_text));
					noError = false;
				} else if (username.equals("")){
					editTextUsername.setError(Utils.getStringRes(getApplicationContext(), R.string.empty_edit_text));
					noError = false;
				} else if (password.equals("")) {
					editTextPassword.setError(Utils.getStringRes(getApplicationContext(), R.string.empty_edit_text));
					noError = false;
				}
				
				if(noError){
					// Fields stay disabled while the request runs so the values being checked
					// cannot change; AuthListener enables them again only on failure, since
					// success leaves the screen.
					editTextSubdomain.setEnabled(false);
					editTextUsername.setEnabled(false);
					editTextPassword.setEnabled(false);
					AuthWithUnfuddle();
				}
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void AuthWithUnfuddle() {
		
		try {
			progressBar.setVisibility(View.VISIBLE);
			HttpGet request = new HttpGet();
			String credentials = username + ":" + password;
			// For username bob and password pw, the string bob:pw is encoded; NO_WRAP keeps the
			// result on one line, because a line break would split the header value.
			base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			request.addHeader("Authorization", "Basic " + base64EncodedCredentials);
			request.addHeader("Accept", "application/json");
			String theUrl = "https://" + subdomain + ".unfuddle.com/api/v1/projects.json";
			
			request.setURI(new URI(theUrl));
			new UnfuddleAuth(this, request, new AuthListener()).execute();

		} catch (URISyntaxException e) {
			e.printStackTrace();
			// A subdomain such as "my team" makes the URI invalid; calling the listener with false
			// hides the progress bar and resets the form, just as a rejected login would.
			new AuthListener().onTaskComplete(false);
		}

	}

	/**
	 * Runs only after a successful check, and restart comes after all three commit calls so that
	 * SplashActivity is launched once the new account's values have been written.
	 */
	private void saveCredentials() {

		// obfuscated preferences stored in the "puddle" file
		SharedPreferences prefs = new SharePrefsOscured(this,
				getSharedPreferences("puddle", Context.MODE_PRIVATE));
		// save the domain
		prefs.edit().putString("d", subdomain).commit();
		// save the base64 encoded username:password
		// Stored already encoded, so it can follow "Basic " in a header as it is.
		prefs.edit().putString("up", base64EncodedCredentials).commit();
		// save username to show on menu drawer bar
		prefs.edit().putString("u", username).commit();

		restart();
	}
	
	/**
	 * Finishing this screen before launching SplashActivity keeps the login form out of the back
	 * stack.
	 */
	private void restart() {
		finish();
		Intent i = new Intent(this, SplashActivity.class);
		startActivity(i);
	}

	public void clearInputs() {
		editTextSubdomain.setText("");
		editTextUsername.setText("");
		editTextPassword.setText("");
	}

	/**
	 * Builds a long, vertically centred toast from the custom_toast layout, showing the error
	 * image next to the text s.
	 */
	public void makeToast(Context c, String s) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.error);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(s);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * An inner class, so it can reach the activity's progress bar, fields and methods; it handles
	 * both the UnfuddleAuth result and the malformed-URL case in AuthWithUnfuddle.
	 */
	public class AuthListener implements AuthInterface<Boolean> {

		@Override
		public void onTaskComplete(Boolean result) {
			progressBar.setVisibility(View.GONE);
			if (result) {
				saveCredentials();
			} else {
				// Failure wipes all three inputs, the subdomain included, so the user enters
				// everything again before the next attempt.
				clearInputs();
				makeToast(getApplicationContext(), Utils.getStringRes(getApplicationContext(), R.string.error_creds));
				editTextSubdomain.setEnabled(true);
				editTextUsername.setEnabled(true);
				editTextPassword.setEnabled(true);
			}
			
		}


	}

}
