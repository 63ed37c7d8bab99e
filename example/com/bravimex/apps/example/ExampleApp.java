/*
 * Drives each library helper in turn inside a Robolectric activity and prints what it shows: the
 * About menu, a category list, the sign-in dialog, high scores, achievements and three text
 * read-outs. StubServer is started before the activity is built, and the image loader is set up
 * before any dialog with icon addresses appears. Each step finds its dialog with
 * Screen.dialogAfter, given the dialog of the step before, so the steps depend on their order. If
 * a step showed no new dialog, the next wait would run out its time and fail.
 */
package com.bravimex.apps.example;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.AboutHelper;
import com.bravimex.apps.library.ApeAppsLoginDialog;
import com.bravimex.apps.library.ApeCategoryHelper;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.R;
import com.bravimex.apps.stubs.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small app that uses each helper of the library, with Robolectric as its host and the stand-in
 * servers of stubs/ answering, and prints what each one shows. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Bare host activity. Extending FragmentActivity gives it the support fragment manager that
     * the sign-in dialog is shown through.
     */
    public static class ExampleActivity extends FragmentActivity {
    }

    /**
     * Trimming drops the trailing line break that Screen.texts leaves after its last line, so no
     * blank line follows the text under the heading.
     */
    private static void print(String heading, String shown) {
        System.out.println("== " + heading + "\n" + shown.trim() + "\n");
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        // setup() takes the activity through its start-up, so dialogs have a live window to attach
        // to.
        final FragmentActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));

        // The listener prints the tag of whatever item is tapped, so the Contact tap below prints
        // through it. The last false asks for the full menu rather than the TV one, as LibraryTest
        // compares.
        AboutHelper.showAboutMenu(activity, "Space Miner", "1.2", "Dig through asteroids.", (NativeListItem item) -> print("About item tapped", item.getTag()), false, "#3F51B5", "https://market.example-studio.example/app_icons/space-miner.png", false);
        // null as the earlier dialog means that any shown dialog counts.
        Dialog about = Screen.dialogAfter(null);
        print("About menu", Screen.texts(Screen.view(about)));
        Screen.tap(Screen.view(about), "Contact");

        // Building the helper is enough to fetch and show the list because of the last true. With
        // false, LibraryTest has to call showCategoryItemsList itself.
        new ApeCategoryHelper(activity, "Games", "2", "42", true);
        Dialog games = Screen.dialogAfter(about);
        print("Category list: Games on Android, app 42 left out", Screen.texts(Screen.view(games)));
        Screen.tap(Screen.view(games), "Space Miner");
        // Tapping a row starts a view intent, which the shadow records so its data address can be
        // printed.
        print("Opened", shadowOf(activity).getNextStartedActivity().getDataString());

        ApeAppsLoginDialog login = ApeAppsLoginDialog.newInstance("Space Miner", "41", "example-key", false);
        // Failed attempts leave this listener uncalled (see LibraryTest), so it prints only for
        // the first, correct sign-in.
        login.setOnLoginListener((DialogFragment dialog, boolean success, String sida, String sidb, String username) -> print("Signed in as amy", "sida " + sida + "\nsidb " + sidb));
        login.show(activity.getSupportFragmentManager(), "login");
        Dialog signIn = Screen.dialogAfter(games);
        ((EditText) signIn.findViewById(R.id.etApeAppsLoginUsername)).setText("amy");
        ((EditText) signIn.findViewById(R.id.etApeAppsLoginPassword)).setText("secret1");
        signIn.findViewById(R.id.btnApeAppsLoginSignIn).performClick();
        // Waiting for the sign-in button to show again waits for the server's answer, as
        // LibraryTest's submit does.
        Screen.waitUntil(() -> signIn.findViewById(R.id.btnApeAppsLoginSignIn).isShown());
        ((EditText) signIn.findViewById(R.id.etApeAppsLoginPassword)).setText("wrong");
        signIn.findViewById(R.id.btnApeAppsLoginSignIn).performClick();
        final TextView error = signIn.findViewById(R.id.tvErrorMessage);
        Screen.waitUntil(() -> error.isShown());
        print("Wrong password", error.getText().toString());

        // No name is stored yet when these calls start.
        ApeAppsHighScores scores = new ApeAppsHighScores(activity, "1", "1.0", "12", "0", false);
        // With no stored name, this call both sends its score and stores its name.
        scores.submitScore("easy", "120", "amy");
        // An account score goes under the name passed here and does not change the stored one.
        scores.submitAccountScore("easy", "95", "bob");
        // A null name now falls back to the stored one, so no name prompt opens and the high-score
        // list below is the next dialog.
        scores.submitScore("easy", "80", null);
        scores.viewHighScores("easy");
        Dialog high = Screen.dialogAfter(signIn);
        print("High scores", Screen.texts(Screen.view(high)));

        scores.submitAchievement("first_win", 0);
        // Unlocking an achievement with counter 0 shows a toast, and its text is what gets
        // printed.
        Screen.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        print("Toast", ShadowToast.getTextOfLatestToast());
        scores.viewAchievements();
        Dialog achievements = Screen.dialogAfter(high);
        print("Achievements", Screen.texts(Screen.view(achievements)));

        final TextView top = new TextView(activity);
        final TextView played = new TextView(activity);
        final TextView news = new TextView(activity);
        scores.dailyTopScoreDisplay(top, "easy");
        scores.gamesPlayedDisplay(played);
        scores.fetchNewsFeed(news);
        // Each read-out fills its view when its fetch ends, so the wait goes on until all three
        // have text.
        Screen.waitUntil(() -> top.length() > 0 && played.length() > 0 && news.length() > 0);
        print("Read-outs", top.getText() + "\n" + played.getText() + "\n" + news.getText());
    }

}
