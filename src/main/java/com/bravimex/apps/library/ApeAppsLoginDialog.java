/*
 * Shows a sign-in dialog for an account service, sends the entered credentials to a remote API,
 * and reports two session codes back to a listener on success. newInstance packs the app name,
 * market id, API key and TV flag into the fragment arguments, and onCreateView reads them back
 * into fields. The sign-in button calls submitLoginInfo, which validates input and starts a
 * DataSender task; the task's onPostExecute then restores the button and either calls the listener
 * or shows an error. The listener has to be set before a successful reply arrives, or the result
 * is dropped.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ApeAppsLoginDialog extends DialogFragment {

	private EditText etUsername;
	private EditText etPassword;
	private TextView tvErrorMessage;
	private ProgressBar pbLoadingProgress;
	private Button btnApeAppsLoginSignIn;

	// Filled from the arguments in onCreateView and sent with every sign-in request; null until
	// the view has been created.
	private String apeMarketId;
	private String apiKey;
    private boolean isTv;

	// Stays null until setOnLoginListener is called; while it is null, a successful sign-in
	// changes nothing visible beyond restoring the button.
	private onLoginListener loginListener = null;

	// Values go into the arguments bundle rather than fields so the fragment can be recreated with
	// them; isTv is unboxed here, so it must not be null.
	public static ApeAppsLoginDialog newInstance(String showAppName, String amAppId, String apiKey, Boolean isTv) {

        ApeAppsLoginDialog frag = new ApeAppsLoginDialog();

        // On TV the dialog is drawn without a frame, using the device default dialog theme.
        if(isTv) {
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        }

        Bundle args = new Bundle();
        args.putString("appName", showAppName);
        args.putString("apeMarket", amAppId);
        args.putString("apiKey", apiKey);
        args.putBoolean("tv", isTv);
        frag.setArguments(args);

        return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ape_apps_login, container, false);

        getDialog().setTitle("Sign In");

        Bundle bundle = this.getArguments();

        apeMarketId = bundle.getString("apeMarket");
        apiKey = bundle.getString("apiKey");
        isTv = bundle.getBoolean("tv");

        // The app name is read back with get, so a missing name is concatenated as the text
        // "null".
        String signInDetails = "Sign in to " + bundle.get("appName") + " with your Example Studio account.";

        TextView tvSignInDetails = v.findViewById(R.id.tvSignInDetails);
        tvSignInDetails.setText(signInDetails);

        final Button btnApeAppsLoginNewAccount = v.findViewById(R.id.btnApeAppsLoginNewAccount);
        btnApeAppsLoginNewAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example-studio.example/register.php"));
                startActivity(browserIntent);
            }
        });

        final Button btnApeAppsLoginWhatsThis = v.findViewById(R.id.btnApeAppsLoginWhatsThis);
        btnApeAppsLoginWhatsThis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example-studio.example/about.php"));
                startActivity(browserIntent);
            }
        });

        final ImageView tvApeAppsLogoOnLogin = v.findViewById(R.id.tvApeAppsLogoOnLogin);
        tvApeAppsLogoOnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example-studio.example"));
                startActivity(browserIntent);
            }
        });

        // On TV the two buttons that open a browser are hidden and their purpose is given as plain
        // text instead.
        if (isTv) {
            TextView tbNoAccountQuestion = v.findViewById(R.id.tbNoAccountQuestion);
            tbNoAccountQuestion.setText("No account?  Create one at\naccounts.example-studio.example");
            btnApeAppsLoginWhatsThis.setVisibility(View.GONE);
            btnApeAppsLoginNewAccount.setVisibility(View.GONE);
        }

        btnApeAppsLoginSignIn = v.findViewById(R.id.btnApeAppsLoginSignIn);
        btnApeAppsLoginSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitLoginInfo();
            }
        });

        etUsername = v.findViewById(R.id.etApeAppsLoginUsername);
        etPassword = v.findViewById(R.id.etApeAppsLoginPassword);

        pbLoadingProgress = v.findViewById(R.id.pbLoadingProgress);
        tvErrorMessage = v.findViewById(R.id.tvErrorMessage);

        // The progress bar and error text start hidden and are shown only while a request runs or
        // after it fails.
        pbLoadingProgress.setVisibility(View.GONE);
        tvErrorMessage.setVisibility(View.GONE);

		return v;
	}

	// Hides the keyboard, swaps the sign-in button for the progress bar, checks the fields, then
	// encodes the credentials and starts the background request.
	private void submitLoginInfo() {
		// A failure to hide the keyboard is only printed, so sign-in still goes ahead.
		try {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getActivity().getWindow().getDecorView().getRootView();
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pbLoadingProgress.setVisibility(View.VISIBLE);
		// Hiding the button blocks a second submit while a request is running; it is shown again
		// on empty input below or in onPostExecute.
		btnApeAppsLoginSignIn.setVisibility(View.GONE);
        tvErrorMessage.setVisibility(View.GONE);

        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Both fields are trimmed first, so input of only spaces counts as empty and is rejected
        // with a toast without any network call.
        if (username.length() == 0 || password.length() == 0) {
            pbLoadingProgress.setVisibility(View.GONE);
            btnApeAppsLoginSignIn.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity().getApplicationContext(), "Check your username or password!", Toast.LENGTH_SHORT).show();
            return;
        }

		try {
			// NO_WRAP keeps the Base64 output on a single line, so no line breaks end up in the
			// posted value.
			String encodedUsername = new String(Base64.encode(username.getBytes("UTF-8"), Base64.NO_WRAP));
			String encodedPassword = new String(Base64.encode(password.getBytes("UTF-8"), Base64.NO_WRAP));

			List<Pair<String , String >> sendContent = new ArrayList<>();

			sendContent.add(new Pair<>("am", apeMarketId));
			sendContent.add(new Pair<>("apikey", apiKey));
			sendContent.add(new Pair<>("returl", "app"));
			sendContent.add(new Pair<>("ak", apiKey));
			sendContent.add(new Pair<>("r", encodedUsername));
			sendContent.add(new Pair<>("x", encodedPassword));
			sendContent.add(new Pair<>("f", "3"));

			// execute runs doInBackground off the UI thread and passes the list as its first
			// parameter.
			DataSender loginSender = new DataSender("https://accounts.example-studio.example/api.php");
			//  noinspection unchecked
			loginSender.execute(sendContent);
		}catch (Exception e){
		}
	}

	// Reuses one text view, so each new error replaces the previous message.
	private void showError(String errorMessage) {
		tvErrorMessage.setVisibility(View.VISIBLE);
		tvErrorMessage.setText(errorMessage);
	}
	
	// Posts the form body built by ApeMarketStatLogger.getQuery and returns the first line of the
	// reply, or the sentinel "fail" if any step throws.
	private class DataSender extends AsyncTask<List<Pair<String,String>>, Void, String> {

        private String apiUrl;

        public DataSender(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        @Override
        protected String doInBackground(List<Pair<String,String>>... paramsList) {
            String responseData;

            try {

                URL url = new URL(apiUrl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoInput(true);
                // Only the connection phase is limited here, to 8000 ms, that is 8 seconds.
                con.setConnectTimeout(8000);

                con.setDoOutput(true);

                // Getting the output stream opens the connection, so the later connect call has no
                // further effect.
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(ApeMarketStatLogger.getQuery(paramsList[0]));
                writer.flush();
                writer.close();
                os.close();

                con.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // Only the first line is kept, so the server reply must be a single line of JSON;
                // an empty body makes readLine return null, which onPostExecute handles.
                responseData = br.readLine();
            } catch (Exception e) {
                e.printStackTrace();
                // The sentinel lets onPostExecute tell a thrown exception apart from an empty
                // reply.
                responseData = "fail";
            }

            return responseData;
        }

        @Override
        protected void onPostExecute(String result) {
            // Parse Result JSON
	        pbLoadingProgress.setVisibility(View.GONE);
	        // Runs on the UI thread, so the views can be changed directly; the button comes back
	        // on every outcome.
	        btnApeAppsLoginSignIn.setVisibility(View.VISIBLE);

	        if(result == null) {
		        showError("Unable to connect to the login server!  Check connection and try again.");
		        return;
	        }
            if(result.contentEquals("fail")) {
	            showError("Error connecting to the login server!  Check connection and try again.");
	            return;
            }

            try {
                JSONObject resultObject = new JSONObject(result);

                // The reply is expected to hold a boolean "success", the codes "sida" and "sidb"
                // when it is true, and a "reason" when it is false; a missing key throws and falls
                // through to the parse error message.
                if(resultObject.getBoolean("success")) {
                    String authCode1 = resultObject.getString("sida");
                    String authCode2 = resultObject.getString("sidb");

                    // Return Result
                    if (loginListener != null) {
                        // The username argument is always passed as null here.
                        loginListener.onDialogOptionSelected(ApeAppsLoginDialog.this, true, authCode1, authCode2, null);
                    }
                }else{
                    showError(resultObject.getString("reason"));
                }
            } catch (Exception e) {
	            e.printStackTrace();
	            showError("Error parsing login data!  Please try again.");
            }
        }
    }

	public void setOnLoginListener(onLoginListener listener) {
		this.loginListener = listener;
	}

	// Called only on success, with the two session codes from the reply.
	public interface onLoginListener {
		void onDialogOptionSelected(DialogFragment dialog, boolean success, String authCode1, String authCode2, String username);
	}

}
