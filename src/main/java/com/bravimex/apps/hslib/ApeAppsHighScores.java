/*
 * Links a game to a remote high-score server and, when enabled, to Google Play Games, choosing
 * between them on each call. One instance, held by an Activity, keeps the username, the live Play
 * sign-in flag and a private SharedPreferences file. That file caches the leaderboard and trophy
 * ids fetched from the server along with local trophy progress. The host must forward onStart,
 * onStop and sign-in activity results to it. Most view and submit calls go to Google Play when the
 * platform code is "2" and the client is connected. Otherwise they POST to the score server or
 * track achievements locally. Each network call runs in its own AsyncTask, whose onPostExecute
 * fills a dialog or TextView on the UI thread.
 */
package com.bravimex.apps.hslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both GoogleApiClient callback interfaces, so connection outcomes update
 * googlePlaySignedIn. They also persist the hs_gplay_logged flag that onStart uses to reconnect
 * automatically.
 */
public class ApeAppsHighScores implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes for Play screens. 114 is handed to BaseGameUtils for sign-in resolution and
     * its error dialog, so the host should route that result to activityResult. 115 and 116 tag
     * the leaderboard and achievement screens started below.
     */
    public static final int GOOGLE_PLAY_GAMES_RESPONSE = 114;
    public static final int GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES = 115;
    public static final int GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS = 116;

//	variables
    private String gameId = "0";
    /**
     * Set when a score arrives before any username exists. The Save button in changeUsername then
     * resubmits pendingMode and pendingScore and clears this flag.
     */
    private boolean submitScoreAfterName = false;
    private String pendingMode = "0";
    private String pendingScore = "0";
    /**
     * Becomes true in onConnected and false on onStop, sign-out or an unresolvable failure. The
     * view, submit and reference-lookup methods check it together with the platform code before
     * calling Play Games.
     */
    private boolean googlePlaySignedIn = false;
    /**
     * Base endpoint for all score-server requests. The f query parameter selects the operation and
     * g carries the game id.
     */
    private String scoreApiUrl = "https://www.scores-server.example/highscores/app_resource.php";

    /**
     * When true, both list adapters set row text to white.
     */
    private boolean isTvDevice = false;

    private Activity activity;
    private GoogleApiClient mGoogleApiClient;
    private SharedPreferences appPreferences;
    private String currentPlatform;
    private String appVersion;
    private String gPlayGameId;

    /**
     * In-memory copy of hs_username. The string "no name" is the sentinel for "no username chosen
     * yet", checked in changeUsername and submitScore.
     */
    private String username;

    /**
     * Restores the saved username and starts a background refresh of cached leaderboard and trophy
     * references when the stored version stamp differs from appVersion. It builds, but does not
     * connect, the Google API client. mGoogleApiClient stays null unless platform is "2" and
     * gplayId is not "0"; every method that touches it directly first checks that condition or
     * googlePlaySignedIn.
     */
    public ApeAppsHighScores(Activity a,
                             String platform,
                             String appVersion,
                             String gameId,
                             String gplayId,
                             boolean tv) {
        activity = a;
        this.gameId = gameId;
        currentPlatform = platform;
        this.appVersion = appVersion;
        gPlayGameId = gplayId;
        isTvDevice = tv;
        // The "aa_scores" file holds all persistent state of this class: username, Play login
        // flag, cached ids and names, trophy progress, unlock flags and dates.
        appPreferences = activity.getSharedPreferences("aa_scores", Context.MODE_PRIVATE);

//        Initialize the username
        username = appPreferences.getString("hs_username", "no name");

//        Update the local reference for Leaderboards and Achievements if we've upgraded the version
        String lastUpdatedVersion = appPreferences.getString("hs_last_updated_version", "0");
        // Example: the stored stamp defaults to "0", and a failed refresh writes "0" back. With
        // appVersion "1.4" they differ and the refresh runs. After it succeeds the stamp equals
        // "1.4", so later launches skip the network fetch.
        if(lastUpdatedVersion.contentEquals(this.appVersion) == false){
            leaderboardReferenceUpdater lbUpdater = new leaderboardReferenceUpdater();
            lbUpdater.execute();
        }

        if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {

            // Registers this object for both connected and failed callbacks. Connection is
            // deferred to gplaySignIn, which onStart or the host calls later.
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    /**
     * Returns null whenever Play support was not enabled in the constructor, so callers must check
     * before using it.
     */
    public GoogleApiClient getGoogleClient() {
        return mGoogleApiClient;
    }

    public String getUsername(){
        return username;
    }

    /**
     * Reconnects only if the previous session ended signed in. A user who chose gPlaySignOut is
     * therefore not asked to sign in again on launch.
     */
    public void onStart() {
        if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {

            boolean hs_logged = appPreferences.getBoolean("hs_gplay_logged", false);

            if (hs_logged == true) {
                gplaySignIn();
            }
        }
    }

    /**
     * Clearing googlePlaySignedIn makes calls made while stopped fall back to the score server.
     * hs_gplay_logged is left true, so the next onStart reconnects.
     */
    public void onStop() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
                googlePlaySignedIn = false;
            }
        }
    }

    /**
     * Expects the result of the resolution started with GOOGLE_PLAY_GAMES_RESPONSE. RESULT_OK
     * retries the connection; any other code shows the BaseGameUtils error dialog using
     * signin_failure.
     */
    public void activityResult(int responseCode) {

        if (responseCode == Activity.RESULT_OK) {
            gplaySignIn();
        } else {
            BaseGameUtils
                    .showActivityResultError(activity,
                            GOOGLE_PLAY_GAMES_RESPONSE,
                            responseCode,
                            R.string.signin_failure);
        }
    }

    /**
     * Reports the persisted preference, not the live connection. It stays true across onStop and
     * only becomes false after gPlaySignOut.
     */
    public boolean getGplaySignIn() {
        return appPreferences.getBoolean("hs_gplay_logged", false);
    }

    /**
     * The outcome arrives asynchronously in onConnected or onConnectionFailed, not as a return
     * value.
     */
    public void gplaySignIn() {

        if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Clears the persisted flag as well as the live one, so onStart will not reconnect on later
     * launches.
     */
    public void gPlaySignOut() {

        if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
            mGoogleApiClient.disconnect();
            googlePlaySignedIn = false;
            Editor prefsEditor = appPreferences.edit();
            prefsEditor.putBoolean("hs_gplay_logged", false);
            prefsEditor.apply();
        }
    }

    /**
     * Shows a username prompt prefilled with the current name unless that name is the "no name"
     * sentinel. The dialog can close only through its two buttons.
     */
    public void changeUsername() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Set Username");
        alert.setMessage("Choose a username for the High Scores server.");


        final EditText input = new EditText(activity);

        if(username.length() > 0 && !username.contentEquals("no name")) {
            input.setText(username);
        }
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("username");
        alert.setView(input);

        alert.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
//                        Check if the username is valid
                        String name = input.getText().toString().trim();

                        // A blank or whitespace-only entry returns without saving.
                        // submitScoreAfterName stays set, so the parked score is sent after a
                        // later successful Save.
                        if(name.length() == 0){
                            return;
                        }

//                        Save the new username
                        username = name;
                        Editor prefsEditor = appPreferences.edit();
                        prefsEditor.putString("hs_username", username);
                        prefsEditor.apply();

                        dialog.dismiss();
                        // Resubmits the score parked by submitScore. The null name is harmless
                        // because username is now set, so submitScore will not prompt again.
                        if(submitScoreAfterName == true) {
                            submitScore(pendingMode, pendingScore, null);
                        }
                        submitScoreAfterName = false;
                    }
                });


        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = alert.create();
        // Back-press and outside touches are disabled, so the player must choose Save or Cancel.
        // Cancel leaves any parked score and its flag untouched.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * With Play connected, opens the Play leaderboard for the mode's cached Play id. Otherwise it
     * fetches the list from the server and shows it in a dialog around a fresh ListView. The third
     * argument "0" is posted as the i field.
     */
    public void viewHighScores(String mode) {

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
            Log.d("ApeAppsHighScores", "Launching Google Play High Scores...");

            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                    getLeaderboardReference(mode)), GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES);
        } else {
            ListView lv = new ListView(activity);
            scoresFetcher sf = new scoresFetcher();
            sf.execute(lv, mode, "0");
        }

    }

    /**
     * With Play connected, opens the Play achievements screen. Otherwise it downloads the trophy
     * list and merges it with local unlock state in showNativeAchievements.
     */
    public void viewAchievements() {

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
            Log.d("ApeAppsHighScores", "Launching Google Play Achievements...");
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                    GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS);
        } else {
            showNativeAchievements sna = new showNativeAchievements();
            sna.execute();
        }

    }

    /**
     * The unlocked flag must be read before submitAchievement, because the local path may set it
     * during that call. Reading it afterwards would make a first unlock look like a repeat and
     * skip the server. Example without Play, counter 0: the first call reads false, unlocks
     * locally and posts to the server; the second call returns right after submitAchievement. With
     * Play connected the local flag is not set on this path, so each call with a non-blank name
     * posts.
     */
    public void submitAccountAchievement(String achvId, int progress, String name){

//        Skip the server if the achievement was already unlocked locally before this call
        boolean unlockedBefore = appPreferences.getBoolean("hs_achievement_" + achvId + "unlocked", false);

        submitAchievement(achvId, progress);

        if(unlockedBefore){
            return;
        }

        if(name == null || name.trim().length() == 0){
            return;
        } else {
            accountAchievementSubmitter as = new accountAchievementSubmitter();
            as.execute(name, achvId);
        }

    }

    /**
     * When progress > 0, a Play incremental achievement is advanced by that many steps; zero or
     * negative unlocks it outright. Without Play the progress argument is ignored and
     * unlockNativeAchievement advances the local counter by exactly one.
     */
    public void submitAchievement(String achvId, int progress) {

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {

            Log.d("ApeAppsHighScores", "Submitting achievement to Google Play...");

            if (progress > 0) {
                Games.Achievements.increment(mGoogleApiClient,
                        getAchievementReference(achvId), progress);
            } else
                Games.Achievements
                        .unlock(mGoogleApiClient, getAchievementReference(achvId));
        } else {
            unlockNativeAchievement(achvId);
        }

    }

    /**
     * On the Play path the score string is parsed as a long, so a non-numeric value throws
     * NumberFormatException on the caller's thread. On the server path the string is posted
     * unchanged.
     */
    public void submitScore(String mode, String score, String name) {

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
            Log.d("ApeAppsHighScores", "Submitting score to Google Play...");
            Games.Leaderboards.submitScore(mGoogleApiClient,
                    getLeaderboardReference(mode), Long.parseLong(score));

        } else {

//        Change the username if passed from prompt
            if ((username.length() == 0 || username.contentEquals("no name")) && name != null && name.trim().length() > 0) {
                username = name.trim();
                Editor prefsEditor = appPreferences.edit();
                prefsEditor.putString("hs_username", username);
                prefsEditor.apply();
            }

//        Submit the score if we've got a username, otherwise prompt to create one
            if (username.length() == 0 || username.contentEquals("no name")) {
                submitScoreAfterName = true;
                pendingMode = mode;
                pendingScore = score;
                changeUsername();
            } else {
                scoreSubmitter ss = new scoreSubmitter();

                ss.execute(mode, score);
            }
        }

    }

    /**
     * Posts to the server regardless of Play state, using the given name rather than the stored
     * username. A null or blank name drops the score without any message.
     */
    public void submitAccountScore(String mode, String score, String name){

        if(name == null || name.trim().length() == 0){
            return;
        } else {
            accountScoreSubmitter as = new accountScoreSubmitter();
            as.execute(mode, score, name);
        }
    }

    /**
     * On Play, maps a mode to the Play leaderboard id cached by leaderboardReferenceUpdater, or to
     * "no name" if no refresh has stored it. Otherwise it returns the mode unchanged. Example:
     * mode "3" with Play connected yields the value of hs_leaderboard_3_gplay.
     */
    private String getLeaderboardReference(String ref) {

        String outputReference = ref;

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
            outputReference = appPreferences.getString(
                    "hs_leaderboard_" + ref + "_gplay", "no name");
        }

        return outputReference;
    }

    /**
     * Same mapping for trophies, reading hs_trophy_<ref>_gplay on Play and passing ref through
     * otherwise.
     */
    private String getAchievementReference(String ref) {
        String outputReference = ref;

        if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
            outputReference = appPreferences.getString(
                    "hs_trophy_" + ref + "_gplay", "no name");
        }

        return outputReference;
    }


    /**
     * Builds a form-encoded body in list order, joining pairs with & and UTF-8 encoding each side.
     * Example: [(g,12),(m,a b)] gives "g=12&m=a+b". Both parts of every pair must be Strings, or
     * the casts throw ClassCastException.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Starts a background POST for the given mode. The TextView is filled only if the reply
     * arrives; a failure leaves it unchanged.
     */
    public void dailyTopScoreDisplay(TextView ts, String gameMode) {
        fetchDailyTopScore fds = new fetchDailyTopScore();
        fds.execute(gameMode, ts);
    }

    /**
     * Starts a background POST carrying only the game id. The reply is shown in gs if one arrives.
     */
    public void gamesPlayedDisplay(TextView gs) {
        fetchGamesPlayed fgp = new fetchGamesPlayed();
        fgp.execute(gs);
    }

    public void fetchNewsFeed(TextView txtMrq) {
        //	Fetch newsfeed from server
        newsFeedFetcher nff = new newsFeedFetcher();
        nff.execute(txtMrq);
    }

    /**
     * When BaseGameUtils cannot start a resolution, the session is treated as signed out. When it
     * can, the outcome returns through the host's activity result to activityResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("ApeAppsHighScores", "gPlay Connection Failed: " + result.toString());

        if (!BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient, result,
                GOOGLE_PLAY_GAMES_RESPONSE,
                R.string.unknown_error)) {
            googlePlaySignedIn = false;
            return;
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Marks the session live and persists hs_gplay_logged, so the next onStart reconnects
        // without user action.
        googlePlaySignedIn = true;

        Log.d("ApeAppsHighScores", "Signed in to Google Play.");

        Editor prefsEditor = appPreferences.edit();
        prefsEditor.putBoolean("hs_gplay_logged", true);
        prefsEditor.apply();

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("ApeAppsHighScores", "gPlay Connection Suspended: " + i);
        // Requests a reconnect. googlePlaySignedIn is not cleared here, so Play calls remain
        // enabled while the client reconnects.
        gplaySignIn();
    }

    /**
     * Local achievement tracking used when Play is not connected. For a counted trophy, each call
     * adds one to hs_trophy_<ref>_progress and unlocks only once progress reaches the counter. A
     * counter of 0, or no stored counter, unlocks on the first call. Example with counter "3":
     * calls one and two store progress 1 and 2 and return; call three stores 3, records the date,
     * sets the unlocked flag and shows a toast.
     */
    @SuppressLint("SimpleDateFormat")
    private void unlockNativeAchievement(String ref) {
        Log.d("boosh trophy unlock", "unlocking trophy: " + ref);

//        Nothing to do if already unlocked
        if (appPreferences.getBoolean("hs_achievement_" + ref + "unlocked", false)) {
            return;
        }

//        Save new progress
        int achvProgress = appPreferences.getInt("hs_trophy_" + ref + "_progress", 0);
        // The counter is stored as a string by leaderboardReferenceUpdater. parseInt throws if the
        // server sent a non-integer value.
        int achvCounter = Integer.parseInt(appPreferences.getString("hs_trophy_" + ref + "_counter", "0"));

        Editor prefsEditor = appPreferences.edit();

        if (achvCounter > 0) {
            achvProgress += 1;
            prefsEditor.putInt("hs_trophy_" + ref + "_progress", achvProgress);

            if (achvProgress < achvCounter) {
                // Only the progress write is applied on this early return; the unlock keys are
                // written later in one batch.
                prefsEditor.apply();
                return;
            }
        }

        // Falls back to "achievement" when the reference refresh has not yet stored a name.
        final String achvName = appPreferences.getString(
                "hs_trophy_" + ref + "_name", "achievement");
        Log.d("boosh trophy unlock", "name: " + achvName);

        // The unlock date is stored in month/day/year form and displayed verbatim by the
        // achievements list.
        String achvDate = new SimpleDateFormat("MM/dd/yyyy")
                .format(new Date());

        prefsEditor.putString("hs_achievement_" + ref + "unlocked_date", achvDate);

        prefsEditor.putBoolean("hs_achievement_" + ref + "unlocked", true);
        // Commits the progress, date and unlocked flag together, synchronously, before the toast
        // is scheduled.
        prefsEditor.commit();
//        show the toast on the UI thread
        activity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
                Looper.myLooper();
                Toast.makeText(activity,
                        "Achievement Unlocked:\n"
                                + achvName, Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Binds NativeAchievement rows to the native_achievement layout. Visibility, progress, icon,
     * alpha and text are set on every bind, because a recycled convertView still carries the
     * previous row's values.
     */
    public class NativeAchievementAdapter extends BaseAdapter {
        private ArrayList<NativeAchievement> data;
        Context context;

        NativeAchievementAdapter(ArrayList<NativeAchievement> d, Context c) {
            data = d;
            context = c;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"NewApi", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View achievementView = convertView;


            if (achievementView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                achievementView = inflater.inflate(
                        R.layout.native_achievement, null);

            }
            NativeAchievement thisAchievement = data.get(position);

            TextView achvName = achievementView.findViewById(R.id.hs_achievement_name);
            TextView achvDescription = achievementView.findViewById(R.id.hs_achievement_description);
            ImageView achvIcon = achievementView.findViewById(R.id.hs_achievement_icon);
            ProgressBar achvProgress = achievementView.findViewById(R.id.hs_achievement_progress);

            if(isTvDevice){
                achvName.setTextColor(Color.WHITE);
                achvDescription.setTextColor(Color.WHITE);
            }

            // A counter of 0 marks a single-step trophy, so the bar is hidden. Otherwise the bar
            // shows progress out of counter, for example 2 of 3.
            if (thisAchievement.achCounter == 0) {

                achvProgress.setVisibility(View.GONE);
            } else {

                achvProgress.setVisibility(View.VISIBLE);
                achvProgress.setMax(thisAchievement.achCounter);
                achvProgress.setProgress(thisAchievement.achProgress);

            }
            // Icon names containing ".png" are loaded from the server icon folder through the
            // Universal Image Loader singleton. Any other value uses the bundled default drawable.
            if (thisAchievement.achIcon.contains(".png")) {
                ImageLoader.getInstance().displayImage(
                        "https://www.scores-server.example/highscores/gameicons/"
                                + thisAchievement.achIcon, achvIcon);
            } else {
                achvIcon.setImageResource(R.drawable.hs_achievement);
            }

            // View.setAlpha exists only from Honeycomb on. Older devices show locked and unlocked
            // rows at the same opacity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                if (thisAchievement.achUnlocked) {
                    achievementView.setAlpha(1.0f);
                } else {
                    achievementView.setAlpha(0.5f);
                }
            }

            achvName.setText(thisAchievement.achName);

            if (thisAchievement.achUnlocked) {
                achvDescription.setText(
                        thisAchievement.achDescription + "\nUnlocked on "
                                + thisAchievement.achUnlockDate);
            } else {
                achvDescription
                        .setText("LOCKED: " + thisAchievement.achDescription);
            }

            return achievementView;
        }

    }

    /**
     * Row model combining server-provided name, description, icon and counter with locally stored
     * unlock flag, progress and date.
     */
    private class NativeAchievement {
        public String achIcon, achName, achDescription, achUnlockDate;
        public boolean achUnlocked;
        public int achCounter, achProgress;
    }

    /**
     * Downloads the trophy list in the background, merges local state, then shows a dialog. Any
     * exception is logged and turns into null, in which case nothing is displayed.
     */
    private class showNativeAchievements extends AsyncTask<Object, Void, ArrayList<NativeAchievement>> {

        @Override
        protected ArrayList<NativeAchievement> doInBackground(Object... params) {

            try {
                String urlString = scoreApiUrl + "?f=7&g=" + gameId;
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                // Only the first line of the reply is parsed, so the whole JSON array must arrive
                // on one line.
                String jsonString = r.readLine();

                JSONArray entrylist = new JSONArray(jsonString);

                ArrayList<NativeAchievement> nativeAchievements = new ArrayList<>();

                for (int i = 0; i < entrylist.length(); i++) {

                    JSONObject jEntry = entrylist.getJSONObject(i);

                    String thisAchvId = jEntry.getString("trophyid");
                    String thisAchvIcon = jEntry.getString("trophyicon");
                    String thisAchvDescription = jEntry.getString("description");
                    String thisAchvName = jEntry.getString("trophyname");
                    int thisAchvCounter = Integer.parseInt(jEntry.getString("counter"));

                    // Local keys are built from this reply's trophyid, which must match the ref
                    // passed to unlockNativeAchievement for progress to appear.
                    boolean thisAchvUnlocked = appPreferences.getBoolean("hs_achievement_" + thisAchvId + "unlocked", false);
                    int thisAchvProgress = appPreferences.getInt("hs_trophy_" + thisAchvId + "_progress", 0);
                    String thisAchvUnlockDate = "";
                    // Falls back to "Unlocked" when the flag is set but no date was saved.
                    if (thisAchvUnlocked) {
                        thisAchvUnlockDate = appPreferences.getString(
                                "hs_achievement_" + thisAchvId + "unlocked_date",
                                "Unlocked");
                    }

                    NativeAchievement thisNativeAchievement = new NativeAchievement();

                    thisNativeAchievement.achCounter = thisAchvCounter;
                    thisNativeAchievement.achDescription = thisAchvDescription;
                    thisNativeAchievement.achIcon = thisAchvIcon;
                    thisNativeAchievement.achName = thisAchvName;
                    thisNativeAchievement.achProgress = thisAchvProgress;
                    thisNativeAchievement.achUnlockDate = thisAchvUnlockDate;
                    thisNativeAchievement.achUnlocked = thisAchvUnlocked;

                    nativeAchievements.add(thisNativeAchievement);

                }
                return nativeAchievements;
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("ApeAppsHighScores", e.getMessage());
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<NativeAchievement> result) {
            if (result != null) {
                ListView achvList = new ListView(activity);
                achvList.setAdapter(new NativeAchievementAdapter(
                        result, activity));

                AlertDialog.Builder alert = new AlertDialog.Builder(
                        activity);

                alert.setTitle("Achievements");

                alert.setView(achvList);

                alert.setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }

    }

    /**
     * Refreshes cached per-mode and per-trophy ids, icons and names from two server requests, then
     * stamps hs_last_updated_version. All writes share one editor that is applied only after both
     * requests parse. A failure in either therefore leaves the previous cache intact and discards
     * the partial batch.
     */
    private class leaderboardReferenceUpdater extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {

            Log.d("AAHS", "Fetching achievements...");

            Editor prefsEditor = appPreferences.edit();

            try {
                String urlString = scoreApiUrl + "?f=8&g=" + gameId;
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String jsonString = r.readLine();
                JSONArray entrylist = new JSONArray(jsonString);
                for (int i = 0; i < entrylist.length(); i++) {

                    JSONObject jEntry = entrylist.getJSONObject(i);

                    // Each mode row becomes keys of the form hs_leaderboard_<gamemode>_<field>.
                    // getLeaderboardReference reads the _gplay key.
                    String gamemode = jEntry.getString("gamemode");
                    String gplayId = jEntry.getString("gplay_id");
                    String amazonId = jEntry.getString("amazon_id");
                    String modeIcon = jEntry.getString("modeicon");
                    String modeName = jEntry.getString("modename");

                    prefsEditor.putString("hs_leaderboard_" + gamemode + "_gplay",
                            gplayId);
                    prefsEditor.putString("hs_leaderboard_" + gamemode + "_amazon",
                            amazonId);
                    prefsEditor.putString("hs_leaderboard_" + gamemode + "_icon",
                            modeIcon);
                    prefsEditor.putString("hs_leaderboard_" + gamemode + "_name",
                            modeName);

                }
                conn.disconnect();

//                Update achievement reference
                urlString = scoreApiUrl + "?f=7&g=" + gameId;
                url = new URL(urlString);
                conn = (HttpURLConnection) url
                        .openConnection();

                r = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                jsonString = r.readLine();
                entrylist = new JSONArray(jsonString);
                Log.d("boosh trophy", "parsing: " + jsonString);
                for (int i = 0; i < entrylist.length(); i++) {
                    JSONObject jEntry = entrylist.getJSONObject(i);

                    String thisAchvId = jEntry.getString("trophyid");
                    String gplayId = jEntry.getString("gplay_id");
                    String amazonId = jEntry.getString("amazon_id");
                    String thisAchvIcon = jEntry.getString("trophyicon");
                    String thisAchvDescription = jEntry.getString("description");
                    String thisAchvName = jEntry.getString("trophyname");
                    String thisAchvCounter = jEntry.getString("counter");

                    Log.d("boosh trophy", thisAchvId + ": " + thisAchvName);

                    // Each trophy row becomes hs_trophy_<id>_<field> keys. The counter stays a
                    // string and is parsed later by unlockNativeAchievement.
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_gplay",
                            gplayId);
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_amazon",
                            amazonId);
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_icon",
                            thisAchvIcon);
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_name",
                            thisAchvName);
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_description",
                            thisAchvDescription);
                    prefsEditor.putString("hs_trophy_" + thisAchvId + "_counter",
                            thisAchvCounter);

                }

                // The version stamp is written in the same batch as the data, so a stamped version
                // always has a complete refresh behind it.
                prefsEditor.putString("hs_last_updated_version", appVersion);
                prefsEditor.apply();

                return "pass";

            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // On failure the stamp is reset to "0" with commit, so the constructor retries the
            // refresh on the next launch.
            if (result.contentEquals("pass")) {
                Log.d("ApeAppsHighScores", "Leaderboard and Achievement Reference Updated Successfully.");
            } else {
                Editor prefsEditor = appPreferences.edit();
                prefsEditor.putString("hs_last_updated_version", "0");
                prefsEditor.commit();
                Log.e("ApeAppsHighScores", "Leaderboard and Achievement Reference Update Failed!");
            }
        }
    }

    /**
     * One leaderboard row holding the player name and score text.
     */
    private class NativeScore {
        public String nsName, nsScore;
    }

    /**
     * Binds NativeScore rows to the native_score layout, reusing recycled row views.
     */
    public class ScoresAdapter extends BaseAdapter {
        private ArrayList<NativeScore> data;
        Context context;

        ScoresAdapter(ArrayList<NativeScore> d, Context c) {
            data = d;
            context = c;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View scoreView = convertView;

            if (scoreView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                scoreView = inflater.inflate(
                        R.layout.native_score, null);

            }
            NativeScore thisScore = data.get(position);

            TextView scoreName = scoreView.findViewById(R.id.hs_score_name);
            TextView scoreValue = scoreView.findViewById(R.id.hs_score_value);

            if(isTvDevice){
                scoreName.setTextColor(Color.WHITE);
                scoreValue.setTextColor(Color.WHITE);
            }

            scoreName.setText(thisScore.nsName);
            scoreValue.setText(thisScore.nsScore);

            return scoreView;
        }

    }

    /**
     * Parameters are the target ListView, the mode and the value posted as i. The reply is one
     * line of entries separated by &, each holding name and score separated by a colon. Example:
     * "amy:120&bob:95" becomes two rows.
     */
    private class scoresFetcher extends AsyncTask<Object, Void, String> {

        private ListView lvScoresList;

        @Override
        protected String doInBackground(Object... params) {

            // The ListView is only stored here. It is first touched in onPostExecute, on the UI
            // thread.
            lvScoresList = (ListView) params[0];

            try {
                String urlString = scoreApiUrl + "?f=5";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));
                formParams.add(new Pair("m", params[1]));
                formParams.add(new Pair("i", params[2]));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection and the body was written
                // before this point. getInputStream then waits for the reply.
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();

            } catch (Exception e) {
                // Failure is signalled by the literal "fail", which onPostExecute checks. A server
                // reply of exactly "fail" is treated the same way.
                return "fail";
            }
        }


        @Override
        protected void onPostExecute(final String result) {
            // check activity still open or not
            if(activity != null && lvScoresList != null && result != null){
                if(result.contentEquals("fail") == false) {
                    ArrayList<NativeScore> theseScores = new ArrayList<>();

                    String[] listScores = result.split("&");

                    for (String listScore : listScores) {
                        // Entries without a colon are skipped, and only the first two parts are
                        // used, so "a:b:c" shows name a and score b. An empty reply yields an
                        // empty list, but the dialog still opens.
                        String[] thisScore = listScore.split(":");

                        if (thisScore.length > 1) {
                            NativeScore scoreRow = new NativeScore();
                            scoreRow.nsName = thisScore[0].trim();
                            scoreRow.nsScore = thisScore[1].trim();

                            theseScores.add(scoreRow);
                        }
                    }

                    lvScoresList.setAdapter(new ScoresAdapter(theseScores, activity));
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            activity);

                    alert.setTitle("High Scores");

                    alert.setView(lvScoresList);

                    alert.setNegativeButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.cancel();
                                }
                            });
                    alert.show();
                }
            }
        }
    }

    /**
     * The reply is text, optionally followed by ### and a URL. Example: "Sale###<url>" shows
     * "Sale" as a scrolling marquee and opens <url> when tapped. On any exception a fixed welcome
     * line is shown instead.
     */
    private class newsFeedFetcher extends AsyncTask<Object, Void, String> {

        private TextView readoutTextView;

        @Override
        protected String doInBackground(Object... params) {

            readoutTextView = (TextView) params[0];

            try {

                String urlString = "https://market.scores-server.example/app_resources/title-newsfeed.php";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                return r.readLine();

            } catch (Exception e) {
                return "Welcome!  Aim for the top and try to get a high score!";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                return;
            }
            String newsText;

            if(result.contains("###")){
                newsText = result.split("###")[0];
            } else {
                newsText = result;
            }
            if (activity != null && readoutTextView != null) {
                readoutTextView.setText(newsText);
                // The marquee needs single-line mode, horizontal scrolling and the selected state
                // together; a repeat limit of -1 scrolls indefinitely.
                readoutTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                readoutTextView.setMarqueeRepeatLimit(-1);
                readoutTextView.setMaxLines(1);
                readoutTextView.setFocusableInTouchMode(true);
                readoutTextView.setHorizontallyScrolling(true);
                readoutTextView.setSingleLine(true);
                readoutTextView.setSelected(true);

                if (result.contains("###")) {

                    readoutTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The URL is split out of the captured reply at tap time.
                            // ActivityNotFoundException is caught when no app can handle the link.
                            String actionUrl = result.split("###")[1];
                            Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(actionUrl));
                            try {
                                activity.startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Posts only the game id and shows the single-line reply after a fixed label. Any exception
     * yields null and leaves the TextView unchanged.
     */
    private class fetchGamesPlayed extends AsyncTask<Object, Void, String> {

        private TextView readoutTextView;


        @Override
        protected String doInBackground(Object... params) {

            readoutTextView = (TextView) params[0];

            try {
                String urlString = scoreApiUrl + "?f=3";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                return;
            }
            // check activity still open or not
            if (activity != null && readoutTextView != null) {
                readoutTextView.setText("Global Levels Played: " + result);
            }

        }
    }

    /**
     * Unlike the other fetchers, this one takes the mode at index 0 and the TextView at index 1,
     * matching dailyTopScoreDisplay. Each ### in the reply is shown as " - "; for example
     * "amy###500" becomes "amy - 500".
     */
    private class fetchDailyTopScore extends AsyncTask<Object, Void, String> {

        private TextView readoutTextView;


        @Override
        protected String doInBackground(Object... params) {

            readoutTextView = (TextView) params[1];

            try {
                String urlString = scoreApiUrl + "?f=2";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));
                formParams.add(new Pair("m", params[0]));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            if (result == null) {
                return;
            }
            // check activity still open or not
            if (activity != null && readoutTextView != null) {
                readoutTextView.setText("Today's Top Score: "
                        + result.replace("###", " - "));
            }

        }
    }

    /**
     * Posts mode, score and the stored username with f=6. The reply is read but onPostExecute
     * ignores it, so success and failure look the same to callers.
     */
    private class scoreSubmitter extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Log.d("ApeAppsHighScores", "Submitting score to Example Studio...");
            // pendingScore is overwritten from the background thread with the score being sent.
            pendingScore = params[1];

            try {
                String urlString = scoreApiUrl + "?f=6";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));
                formParams.add(new Pair("m", params[0]));
                formParams.add(new Pair("s", params[1]));
                // username is read when the task runs, after submitScore has ensured it is not the
                // sentinel.
                formParams.add(new Pair("n", username));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
        }
    }

    /**
     * Same request shape as scoreSubmitter, but posted with f=9 and using the name passed as the
     * third parameter instead of the stored username.
     */
    private class accountScoreSubmitter extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Log.d("ApeAppsHighScores", "Submitting score to Example Studio...");
            pendingScore = params[1];
            String userName = params[2];

            try {
                String urlString = scoreApiUrl + "?f=9";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));
                formParams.add(new Pair("m", params[0]));
                formParams.add(new Pair("s", params[1]));
                formParams.add(new Pair("n", userName));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
        }
    }

    /**
     * Parameters arrive as name then trophy id, and are posted as g, t and n with f=10. The reply
     * is ignored.
     */
    private class accountAchievementSubmitter extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            Log.d("ApeAppsHighScores", "Submitting score to Example Studio...");
            String userName = params[0];
            String achvId = params[1];

            try {
                String urlString = scoreApiUrl + "?f=10";

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //					Build the form parameters to send
                List formParams = new ArrayList();
                formParams.add(new Pair("g", gameId));
                formParams.add(new Pair("t", achvId));
                formParams.add(new Pair("n", userName));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(formParams));

                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                BufferedReader r = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                return r.readLine();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
        }
    }
}
