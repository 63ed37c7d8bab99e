/*
 * Tests the About menu, the category list and the sign-in dialog in a Robolectric activity, with
 * StubServer answering. Each helper method records the latest dialog, triggers the library and
 * waits with Screen.dialogAfter for a newer dialog, then reads or taps its views through Screen.
 * The activity subclass records any fragment-manager call made from a thread other than the main
 * one, and the category test checks that record after its fetch.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravimex.apps.example.Screen;
import com.bravimex.apps.stubs.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About menu, the app-category list and the sign-in dialog, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Notes a fragment-manager call from any thread but the main one. */
    public static class MainThreadActivity extends FragmentActivity {
        /**
         * Once set it stays true, because the or-assignment never clears it.
         */
        boolean usedOffMainThread;

        @Override
        public FragmentManager getSupportFragmentManager() {
            // Looper.myLooper is null on a thread without a looper, which also counts as off the
            // main thread.
            usedOffMainThread |= Looper.myLooper() != Looper.getMainLooper();
            return super.getSupportFragmentManager();
        }
    }

    private MainThreadActivity activity;

    @Before
    public void setUp() throws Exception {
        // The servers start before each test. signInShowsWhyItFailed stops them and starts them
        // again in its own finally block.
        StubServer.start();
        activity = Robolectric.buildActivity(MainThreadActivity.class).setup().get();
        // The loader is a singleton that keeps its state between tests, so it is initialised only
        // the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }
    }

    private View about(boolean isTv, List<String> tapped) throws Exception {
        // Recorded before the call, so that dialogAfter waits for a new dialog and not one an
        // earlier step left open.
        Dialog before = ShadowDialog.getLatestDialog();
        AboutHelper.showAboutMenu(activity, "Space Miner", "1.2", "Dig.", item -> tapped.add(item.getTag()), false, "#3F51B5", "https://market.example-studio.example/app_icons/space-miner.png", isTv);
        return Screen.view(Screen.dialogAfter(before));
    }

    @Test
    public void aboutMenuShowsItsItemsAndHandsTheTappedTagToTheListener() throws Exception {
        List<String> tapped = new ArrayList<>();
        String phone = Screen.texts(about(false, tapped));
        // Each item must fill a whole line of the shown text, hence the trailing line break.
        for (String item : new String[]{"About Space Miner", "Space Miner v1.2", "Developer", "Support Community", "Follow Example Studio", "Follow the Developer", "Watch Example Studio", "Contact", "Donation"}) {
            assertTrue(item, phone.contains(item + "\n"));
        }
        // The TV variant drops the community and follow items but keeps watch, contact and
        // donation.
        String tv = Screen.texts(about(true, tapped));
        assertFalse(tv.contains("Support Community") || tv.contains("Follow"));
        assertTrue(tv.contains("Watch Example Studio") && tv.contains("Contact") && tv.contains("Donation"));

        // The tap walks up from the title text to the clickable row, and the listener gets that
        // item's tag.
        Screen.tap(about(false, tapped), "Donation");
        assertEquals("[donate]", tapped.toString());
    }

    private View category(String category, String platform, String excludeId) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        new ApeCategoryHelper(activity, category, platform, excludeId, true);
        return Screen.view(Screen.dialogAfter(before));
    }

    /**
     * Shows the Games list for the platform with nothing left out, taps the named app and returns
     * the address of the view intent that was started.
     */
    private String linkOf(String platform, String app) throws Exception {
        Screen.tap(category("Games", platform, null), app);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Test
    public void categoryListShowsItsAppsButTheExcludedOneAndOpensTheTappedLink() throws Exception {
        // Excluding id 42 takes one app out of the list while the others remain.
        String shown = Screen.texts(category("Games", "2", "42"));
        assertTrue(shown.startsWith("Games\nSpace Miner\n"));
        assertTrue(shown.contains("Tank War\n") && shown.contains("Word Hunt\n") && shown.contains("Pixel Farm\n"));
        assertFalse(shown.contains("Block Drop"));
        // More than one line break cuts the description to its first part.
        assertTrue(shown.contains("Dig through asteroids.\nTank War"));

        assertEquals("market://details?id=com.example.spaceminer", linkOf("2", "Space Miner"));
        // The list's dialog was shown without any fragment-manager call off the main thread.
        assertFalse(activity.usedOffMainThread);

        // A store link that no installed app handles opens nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        Screen.tap(category("Games", "2", null), "Space Miner");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storeLinkFollowsThePlatformThenTheWebsiteThenTheMarketPage() throws Exception {
        // Depending on the app and the platform, the link is the platform's store link, the app's
        // website or its market page.
        assertEquals("https://tankwar.example", linkOf("2", "Tank War"));
        assertEquals("amzn://apps/android?p=com.example.spaceminer.amzn", linkOf("3", "Space Miner"));
        assertEquals("sam://details?id=com.example.blockdrop.sam", linkOf("7", "Block Drop"));
        assertEquals("https://market.example-studio.example/space-miner.html", linkOf("1", "Space Miner"));
        assertEquals("https://market.example-studio.example/pixel-farm.html", linkOf("3", "Pixel Farm"));
    }

    @Test
    public void recentlyUpdatedListShowsSixAppsNotCountingTheExcludedOne() throws Exception {
        // A null category with false does not show the list when it arrives, so the wait keeps
        // calling showCategoryItemsList until a dialog appears.
        final ApeCategoryHelper recent = new ApeCategoryHelper(activity, null, "2", "51", false);
        Screen.waitUntil(() -> {
            recent.showCategoryItemsList();
            return ShadowDialog.getLatestDialog() != null;
        });
        // Six apps remain once id 51 is left out, and this description is shown as received,
        // markup included.
        assertEquals("Recently Updated Apps\nWord Hunt\nFind the hidden words.\nFlash Light\nA bright light.\nSpace Miner\nDig through asteroids.\n"
                        + "Block Drop\nStack the falling blocks.<br />Clear lines.\nTank War\nCommand a tank battalion.\nPixel Farm\nGrow a farm of pixels.\nDismiss\n",
                Screen.texts(Screen.view(ShadowDialog.getLatestDialog())));
    }

    private Dialog signIn(boolean isTv, List<String> results) throws Exception {
        // The last argument chooses the TV layout.
        ApeAppsLoginDialog login = ApeAppsLoginDialog.newInstance("Space Miner", "41", "key", isTv);
        login.setOnLoginListener((DialogFragment dialog, boolean success, String sida, String sidb, String username) -> results.add(success + " " + sida + " " + sidb));
        login.show(activity.getSupportFragmentManager(), "login");
        return Screen.dialogAfter(null);
    }

    private String submit(Dialog dialog, String username, String password) throws Exception {
        ((EditText) dialog.findViewById(R.id.etApeAppsLoginUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etApeAppsLoginPassword)).setText(password);
        final View signInButton = dialog.findViewById(R.id.btnApeAppsLoginSignIn);
        signInButton.performClick();
        // The button shows again when the request ends. A shown error view then gives the failure
        // text, and otherwise the result is empty.
        Screen.waitUntil(signInButton::isShown);
        TextView error = dialog.findViewById(R.id.tvErrorMessage);
        return error.isShown() ? error.getText().toString() : "";
    }

    @Test
    public void signInHandsTheServersCodesToTheListener() throws Exception {
        List<String> results = new ArrayList<>();
        // The padded username still signs in. Each code must be 36 characters of lowercase hex
        // digits and dashes, the printed form of a UUID.
        assertEquals("", submit(signIn(false, results), " amy ", "secret1"));
        assertEquals(1, results.size());
        assertTrue(results.get(0).matches("true [0-9a-f-]{36} [0-9a-f-]{36}"));
    }

    @Test
    public void signInShowsWhyItFailed() throws Exception {
        List<String> results = new ArrayList<>();
        Dialog dialog = signIn(false, results);
        // A blank password is refused with a toast and leaves no error line.
        assertEquals("", submit(dialog, "amy", "  "));
        assertEquals("Check your username or password!", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong username or password.", submit(dialog, "amy", "secret2"));
        // With the server stopped the request cannot connect, which shows its own message. The
        // finally block restarts the server so later tests find it running.
        StubServer.stop();
        try {
            assertEquals("Error connecting to the login server!  Check connection and try again.", submit(dialog, "amy", "secret1"));
        } finally {
            StubServer.start();
        }
        // None of the failed attempts called the listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void signInLinksOpenTheirPagesAndTvShowsTheAddressInstead() throws Exception {
        Dialog dialog = signIn(false, new ArrayList<String>());
        // The three links are clicked in order, and the started intents are read back newest
        // first.
        dialog.findViewById(R.id.btnApeAppsLoginNewAccount).performClick();
        dialog.findViewById(R.id.btnApeAppsLoginWhatsThis).performClick();
        dialog.findViewById(R.id.tvApeAppsLogoOnLogin).performClick();
        // The latest started activity comes first.
        for (String page : new String[]{"https://www.example-studio.example", "https://accounts.example-studio.example/about.php", "https://accounts.example-studio.example/register.php"}) {
            assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
        }

        Dialog tv = signIn(true, new ArrayList<String>());
        // On TV the link buttons are hidden and the address is shown as text instead.
        assertFalse(tv.findViewById(R.id.btnApeAppsLoginNewAccount).isShown() || tv.findViewById(R.id.btnApeAppsLoginWhatsThis).isShown());
        assertTrue(Screen.texts(Screen.view(tv)).contains("Create one at\naccounts.example-studio.example"));
    }

}
