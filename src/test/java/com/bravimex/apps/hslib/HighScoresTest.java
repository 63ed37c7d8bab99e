/*
 * Tests ApeAppsHighScores against StubServer. The tests read the library's shared-preferences file
 * directly and read the Games log tag for calls on the Google Play side. Every instance comes from
 * scores(), which waits for its start-up work to end. finish() is called again before any check on
 * what reached the server, because submissions run as queued tasks. sent() searches the server's
 * recorded requests for one that holds every given field value.
 */
package com.bravimex.apps.hslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravimex.apps.example.Screen;
import com.bravimex.apps.stubs.StubServer;
import com.google.android.gms.common.ConnectionResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** High scores and achievements, against the stand-in score server and Google Play stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {

    /**
     * Keeps every request the score server got, and is cleared inside a test so that a later check
     * sees only newer traffic.
     */
    private StubServer server;
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Same month/day/year form as the unlock date the library stores and shows.
     */
    private final String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file name has to match the one the library writes to; otherwise every preference
        // check reads nothing.
        prefs = activity.getSharedPreferences("aa_scores", Context.MODE_PRIVATE);
    }

    /**
     * Waiting here means the start-up requests and the stored references are in place before the
     * test goes on.
     */
    private ApeAppsHighScores scores(String platform, String game, String gplayId) throws Exception {
        ApeAppsHighScores hs = new ApeAppsHighScores(activity, platform, "1.0", game, gplayId, false);
        finish(hs);
        return hs;
    }

    /** Waits for every task queued so far: they run in order, so a read-out queued last ends last. */
    private void finish(ApeAppsHighScores hs) throws Exception {
        // A throwaway view whose text becomes the sign that the queue has drained.
        final TextView last = new TextView(activity);
        hs.gamesPlayedDisplay(last);
        Screen.waitUntil(() -> last.length() > 0);
    }

    /** Whether the score server got a request holding all of these names and values. */
    private boolean sent(String... fields) {
        synchronized (server.requests) {
            for (Map<String, String> request : server.requests) {
                boolean all = true;
                // Fields come as name-value pairs: sent("f", "6", "m", "s2") needs f=6 and m=s2 in
                // the same request.
                for (int i = 0; i < fields.length; i += 2) {
                    // A field the request lacks gives null from get, which equals never matches,
                    // so it counts as a mismatch.
                    all &= fields[i + 1].equals(request.get(fields[i]));
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    private void nameDialog(String name) {
        // Takes the latest dialog to be the name prompt, so this must run right after the call
        // that raised the prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set Username", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler runs from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setUpReadsTheUsernameAndFetchesTheReferencesOnlyForANewVersion() throws Exception {
        // A stored name is what the constructor reads back as the username.
        prefs.edit().putString("hs_username", "amy").commit();
        assertEquals("amy", scores("1", "12", "0").getUsername());
        // The references fetched at start-up are stored under per-entry keys, together with the
        // version they were fetched for.
        assertEquals("CgkIeasy", prefs.getString("hs_leaderboard_easy_gplay", null));
        assertEquals("3", prefs.getString("hs_trophy_three_wins_counter", null));
        assertEquals("1.0", prefs.getString("hs_last_updated_version", null));

        // Building again with the same version 1.0 must not fetch the references again, because
        // the stored version already matches.
        server.requests.clear();
        scores("1", "12", "0");
        assertFalse(sent("f", "8"));
    }

    @Test
    public void referencesAreKeptOnlyWhenBothListsParse() throws Exception {
        // For game 13 the two lists don't both parse, so no leaderboard id is kept and the stored
        // version is 0 instead of 1.0.
        scores("1", "13", "0");
        assertTrue(sent("f", "7", "g", "13"));
        assertEquals("0", prefs.getString("hs_last_updated_version", null));
        assertNull(prefs.getString("hs_leaderboard_easy_gplay", null));
    }

    @Test
    public void submitScoreSendsUnderTheStoredNameAndStoresAGivenOneWhenThereIsNone() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        // With no stored name, the first call's name is sent and stored. The second call's name is
        // ignored for the stored one, so both scores go out under the first name.
        hs.submitScore("s2", "50", "bob");
        hs.submitScore("s2", "60", "carl");
        finish(hs);
        assertTrue(sent("f", "6", "g", "12", "m", "s2", "s", "50", "n", "bob"));
        assertTrue(sent("f", "6", "m", "s2", "s", "60", "n", "bob"));
        assertEquals("bob", prefs.getString("hs_username", null));
    }

    @Test
    public void withoutAUsernameThePromptSendsThePendingScoreOnceANameIsSaved() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        // A null name with none stored raises the prompt. A name of only spaces is refused, which
        // leaves "no name" and the score unsent.
        hs.submitScore("s3", "70", null);
        nameDialog("   ");
        finish(hs);
        assertFalse(sent("m", "s3"));
        assertEquals("no name", hs.getUsername());

        // changeUsername reopens the prompt. The padded name is trimmed and saved, and the waiting
        // score 70 is then sent under it.
        hs.changeUsername();
        nameDialog("  carl ");
        finish(hs);
        assertTrue(sent("f", "6", "m", "s3", "s", "70", "n", "carl"));
        assertEquals("carl", prefs.getString("hs_username", null));
    }

    @Test
    public void accountScoreSendsUnderTheGivenNameOnly() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        // A name of one space is refused, so only score 95 is sent, and neither name is stored.
        hs.submitAccountScore("s4", "95", "dora");
        hs.submitAccountScore("s4", "96", " ");
        finish(hs);
        assertTrue(sent("f", "9", "g", "12", "m", "s4", "s", "95", "n", "dora"));
        assertFalse(sent("s", "96"));
        assertEquals("no name", hs.getUsername());
    }

    @Test
    public void highScoresShowOneRowPerScoreHighestFirst() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        hs.submitAccountScore("v1", "10", "ann");
        hs.submitAccountScore("v1", "30", "ben");
        hs.submitAccountScore("v1", "20", "cat");
        // Scores 10, 30 and 20 come back ordered 30, 20, 10, each shown as a name line followed by
        // a score line.
        hs.viewHighScores("v1");
        assertEquals("High Scores\nben\n30\ncat\n20\nann\n10\nClose\n", Screen.texts(Screen.view(Screen.dialogAfter(null))));
    }

    @Test
    public void achievementsUnlockLocallyAndCountedOnesOnlyAtTheirCounter() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        // Counter 0 unlocks at once and stores today's date under the achievement's key.
        hs.submitAchievement("first_win", 0);
        assertEquals("Achievement Unlocked:\nFirst Win", ShadowToast.getTextOfLatestToast());
        assertEquals(today, prefs.getString("hs_achievement_first_winunlocked_date", null));

        // three_wins has a counter of 3 from the references. Locally each call adds 1 to the
        // progress whatever number is passed (5 here), so the third call unlocks it.
        for (int call = 1; call <= 3; call++) {
            assertFalse(prefs.getBoolean("hs_achievement_three_winsunlocked", false));
            hs.submitAchievement("three_wins", 5);
            assertEquals(call, prefs.getInt("hs_trophy_three_wins_progress", 0));
        }
        assertTrue(prefs.getBoolean("hs_achievement_three_winsunlocked", false));
        assertEquals("Achievement Unlocked:\nHat Trick", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountAchievementReachesTheServerOnlyWhenNew() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        // Only the first call reaches the server; the second, for an achievement already unlocked,
        // sends nothing.
        hs.submitAccountAchievement("first_win", 0, "amy");
        hs.submitAccountAchievement("first_win", 0, "bob");
        finish(hs);
        assertTrue(server.hasAccountAchievement("12", "first_win", "amy"));
        assertFalse(server.hasAccountAchievement("12", "first_win", "bob"));
    }

    @Test
    public void achievementListShowsLockStateProgressAndUnlockDate() throws Exception {
        ApeAppsHighScores hs = scores("1", "12", "0");
        hs.submitAchievement("first_win", 0);
        hs.submitAchievement("three_wins", 0);
        hs.viewAchievements();
        // Passing the dialog that is latest now means only a dialog shown after this point counts.
        Dialog dialog = Screen.dialogAfter(ShadowDialog.getLatestDialog());
        // An unlocked entry shows its unlock date, and a locked one puts LOCKED: before its
        // description.
        assertEquals("Achievements\nFirst Win\nWin a game.\nUnlocked on " + today + "\nHat Trick\nLOCKED: Win three games.\nClose\n", Screen.texts(Screen.view(dialog)));

        ListView list = (ListView) shadowOf((AlertDialog) dialog).getView();
        // The achievement without a counter hides its progress bar. The counted one shows 1 of 3
        // after a single call.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.hs_achievement_progress).getVisibility());
        ProgressBar counted = list.getAdapter().getView(1, null, list).findViewById(R.id.hs_achievement_progress);
        assertEquals(Arrays.asList(View.VISIBLE, 3, 1), Arrays.asList(counted.getVisibility(), counted.getMax(), counted.getProgress()));
    }

    @Test
    public void readOutsShowTodaysTopScoreTheGamesPlayedAndTheNews() throws Exception {
        ApeAppsHighScores hs = scores("1", "77", "0");
        hs.submitAccountScore("r1", "90", "bob");
        hs.submitAccountScore("r1", "120", "amy");
        final TextView top = new TextView(activity);
        final TextView played = new TextView(activity);
        final TextView news = new TextView(activity);
        hs.dailyTopScoreDisplay(top, "r1");
        hs.gamesPlayedDisplay(played);
        hs.fetchNewsFeed(news);
        Screen.waitUntil(() -> top.length() > 0 && played.length() > 0 && news.length() > 0);
        // Only the higher of today's two scores, 120, is shown, and the played count reads 2 after
        // the two submissions.
        assertEquals("Today's Top Score: amy - 120", top.getText().toString());
        assertEquals("Global Levels Played: 2", played.getText().toString());
        assertEquals("Tank War 2 is out now!", news.getText().toString());
        // Tapping the news view opens its link as a view intent.
        news.performClick();
        assertEquals("https://market.example-studio.example/tank-war-2.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link that no installed app handles opens nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        news.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Collects the messages logged under the Games tag, in log order, as the record of what was
     * sent to Google Play.
     */
    private List<String> games() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void googlePlayTakesScoresAndAchievementsOnlyWhileSignedIn() throws Exception {
        // Platform 2 with a Google Play id sends to Google Play while signed in. Before sign-in,
        // score 300 goes to the score server.
        ApeAppsHighScores hs = scores("2", "12", "CgkGame");
        hs.submitScore("easy", "300", "amy");
        hs.gplaySignIn();
        assertTrue(hs.getGplaySignIn());
        hs.submitScore("easy", "310", null);
        hs.submitAchievement("first_win", 0);
        hs.submitAchievement("three_wins", 2);
        // Only calls made after sign-in are logged, and the counted achievement passes its number
        // 2 through as the increment.
        assertEquals(Arrays.asList("submitScore CgkIeasy 310", "unlock CgkIfirst", "increment CgkIthree 2"), games());

        hs.viewHighScores("easy");
        ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES, board.requestCode);
        assertEquals("CgkIeasy", board.intent.getStringExtra("leaderboardId"));
        hs.viewAchievements();
        assertEquals(ApeAppsHighScores.GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // After onStop, score 320 goes to the score server. A new instance's onStart brings the
        // sign-in back, so 330 goes to Google Play.
        hs.onStop();
        hs.submitScore("easy", "320", null);
        ApeAppsHighScores next = scores("2", "12", "CgkGame");
        next.onStart();
        next.submitScore("easy", "330", null);
        // After sign-out, score 340 goes to the score server again.
        next.gPlaySignOut();
        assertFalse(next.getGplaySignIn());
        next.submitScore("easy", "340", null);
        finish(next);
        // Index 3 comes after the three entries logged above.
        assertEquals("submitScore CgkIeasy 330", games().get(3));
        // Scores 300, 320 and 340 reached the score server under the stored name, while 310 and
        // 330 went only to Google Play.
        for (String score : new String[]{"300", "320", "340"}) {
            assertTrue(score, sent("f", "6", "m", "easy", "s", score, "n", "amy"));
        }
        assertFalse(sent("s", "310") || sent("s", "330"));

        // A cancelled sign-in result shows a dialog whose message begins with the failure text. A
        // connection failure with code 4 shows the unknown-error text.
        next.activityResult(Activity.RESULT_CANCELED);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith(activity.getString(R.string.signin_failure)));
        next.onConnectionFailed(new ConnectionResult(4));
        assertEquals(activity.getString(R.string.unknown_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A successful result marks the instance as signed in.
        next.activityResult(Activity.RESULT_OK);
        assertTrue(next.getGplaySignIn());
    }

}
