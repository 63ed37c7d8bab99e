/*
 * Builds and shows an "About" list dialog for the calling app from a fixed set of rows. The first
 * two rows always describe the app and the developer, and the rest point to support, social,
 * video, mail and donation channels. Each row carries a short string tag, so the caller's listener
 * can tell which row was chosen. The list is filled in before the listener is attached and the
 * dialog is shown through the activity's support fragment manager.
 */
package com.bravimex.apps.library;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class AboutHelper {

    /**
     * When isTv is true, the three rows for the support forum and the two social accounts are left
     * out, so a TV gets five rows instead of eight. The developerIcon string is passed as the
     * row's icon where the other rows pass a resource id.
     */
    public static void showAboutMenu(FragmentActivity activity, String appTitle, String version, String description, NativeListDialog.onDialogOptionSelectedListener onDialogSelected, boolean showHorizontal, String accentColor, String developerIcon, boolean isTv) {

        NativeListDialog nld = NativeListDialog.newInstance("About " + appTitle, "Dismiss", showHorizontal, accentColor, false);

        ArrayList<NativeListItem> itemList = new ArrayList<>();

        String devInfo = appTitle + " was created and developed by John Doe, doing business as Example Studio.  "+ "Operating out of eastern Kansas, John founded Example Studio in the summer of 2010 and has been running the business full-time since 2012.  "+ "He has published games and apps for most major platforms, including Android, iOS, Windows, Mac, Linux, and the Web.";

        String contactInfo = "Attn: John Doe\nExample Studio\nPO Box 000\nSpringfield, XX 00000\nUnited States of America";

        // The last constructor argument of each row is its tag ("about", "developer" and so on),
        // which the caller's onDialogSelected listener can match on.
        itemList.add(new NativeListItem(R.mipmap.ic_launcher, appTitle + " v" + version, null, description, null, null, null, "about"));
        itemList.add(new NativeListItem(developerIcon, "Developer", null, devInfo, null, null, null, "developer"));

        // These rows are added only off TV, so their position in the list depends on isTv.
        if(!isTv) {
            itemList.add(new NativeListItem(R.drawable.ape_apps_128, "Support Community", null, "Example Studio operates a global support forum community where you can get answers to many issues and questions you may have, or share your knowledge with others!  Check it out!", "https://www.example-studio.example", "#1E88E5", null, "support"));
            itemList.add(new NativeListItem(R.drawable.twitter, "Follow Example Studio", null, "Follow Example Studio on Twitter.  You know you want to!", "@examplestudio", "#29B6F6", null, "apetwit"));
            itemList.add(new NativeListItem(R.drawable.twitter, "Follow the Developer", null, "Why not also follow the Developer himself?  All the cool kids have John Doe on their twitter.", "@johndoe", "#29B6F6", null, "devtwit"));
        }
        itemList.add(new NativeListItem(R.drawable.youtube, "Watch Example Studio", null, "Keep up with the best videos on the entire internet by subscribing to the Example Studio channel on YouTube!", "https://www.youtube.com/user/examplestudio", "#F44336", null, "youtube"));

        itemList.add(new NativeListItem(R.drawable.ind_mail, "Contact", null, "If you want to contact the developer the old fashioned way, you can do that too.  Send your awesome letters to the following address.  If you leave a return address, you will get a reply too!", contactInfo, null, null, "contact"));

        itemList.add(new NativeListItem(R.drawable.ind_money, "Donation", null, "If you want to see more glorious low cost entertainment from Example Studio in the future, consider making a small donation to support future development!", "http://www.example-studio.example/donation/", "#1E88E5", null, "donate"));

        nld.setList(itemList);
        nld.setOnDialogOptionSelectedListener(onDialogSelected);
        // Showing the fragment can throw, for example when the activity has already saved its
        // state; the error is only printed and no dialog appears.
        try {
            nld.show(activity.getSupportFragmentManager(), "dialog");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
