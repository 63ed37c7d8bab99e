/*
 * Fetches a JSON array of apps from a market server on a background thread started by the
 * constructor, and can show them as a list dialog whose rows open each app's link. The fetch
 * thread writes catItems, and showCategoryItemsList reads it, so showing only works once the fetch
 * has finished. The fetch can post the dialog itself through runOnUiThread when showWhenLoaded is
 * true. Each row's tag holds the link picked for the platform code, and the onDialogSelected
 * listener opens that link.
 */
package com.bravimex.apps.library;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeCategoryHelper {

    private String category;
    private String platform;
    private String excludeId;

    /**
     * Stays null until a fetch succeeds, and also after any failed fetch, in which case
     * showCategoryItemsList returns without showing anything.
     */
    private JSONArray catItems;
    private FragmentActivity activity;

    public ApeCategoryHelper(FragmentActivity activity, final String categoryName, String platform, String excludeId, final Boolean showWhenLoaded){
        this.excludeId = excludeId;
        this.platform = platform;
        this.category = categoryName;

        this.activity = activity;

        Thread t = new Thread(new Runnable() {
            public void run() {
                // Get category data
                List<Pair<String , String>> sendPairs = new ArrayList<>();

                // With no category, the "cat" parameter is left out; the result is then titled
                // "Recently Updated Apps" and trimmed to six rows.
                if (category != null) {
                    sendPairs.add(new Pair<>("cat", categoryName));
                }

                try {
                    URL url = new URL("https://market.example-studio.example/app_resources/get-category.php");

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setConnectTimeout(8000);

                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(sendPairs));
                    writer.flush();
                    writer.close();
                    os.close();

                    con.connect();

                    // Read Result Data
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String data = br.readLine();

                    // Parse
                    catItems = new JSONArray(data);

                    // The dialog must be shown from the main thread, so the call is posted there
                    // instead of made on the fetch thread.
                    if (showWhenLoaded) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showCategoryItemsList();
                            }
                        });
                    }

                } catch (Exception e) {
                    // A failed fetch is only logged, and catItems keeps its previous value.
                    Log.d("Category Fetch Error", e.toString());
                }
            }
        });
        t.start();
    }

    public void showCategoryItemsList() {
        if(catItems == null || catItems.length() == 0) {
            return;
        }

        NativeListDialog nld = NativeListDialog.newInstance(category != null ? category : "Recently Updated Apps","Dismiss" , false, "#009688", false);

        ArrayList<NativeListItem> nli = new ArrayList<>();

        for(int i=0; i<catItems.length(); i++) {
            // The limit is checked before each item is read, so an excluded app does not use up
            // one of the six places.
            if(category == null && nli.size() >= 6) {
                break;
            }
            try {
                JSONObject currItem = catItems.getJSONObject(i);

                // The numeric id is turned into text so it can be compared with excludeId, for
                // example 42 becomes "42".
                String appId = Integer.toString(currItem.getInt("appid"));

                if (excludeId == null || !excludeId.contentEquals(appId)) {
                    String iconUrl = "https://market.example-studio.example/app_icons/" + currItem.getString("icon");
                    String appName = currItem.getString("app_name");
                    String appDesc = currItem.getString("description");
                    String website = currItem.getString("website");

                    String[] descParts = appDesc.split("<br />");

                    // Only descriptions with three or more segments are cut: "A<br />B<br />C"
                    // becomes "A", while "A<br />B" is kept whole, tag included.
                    if (descParts.length > 2) {
                        appDesc = descParts[0].trim();
                    }

                    // A name such as "My App" becomes "my-app", which forms the default market
                    // page link below.
                    String permLink = appName.toLowerCase().replace(" ", "-");

                    String amAndroid = currItem.getString("androidmarket");
                    String amAmazon = currItem.getString("amazon_market");
                    String slidemeId = currItem.getString("android_slideme_package");

                    String appLink = "https://market.example-studio.example/" + permLink + ".html";
                    boolean defaultWebsite = true;

                    // For each platform code, a store id longer than four characters wins, then a
                    // website longer than four characters, and otherwise the market page built
                    // above is kept.
                    if (platform.contentEquals("2")) { // Android
                        if (amAndroid.trim().length() > 4) {
                            appLink = "market://details?id=" + amAndroid;
                            defaultWebsite = false;
                        }
                        if (defaultWebsite && website.trim().length() > 4) {
                            appLink = website;
                        }
                    }

                    if (platform.contentEquals("3")) { // Amazon
                        if (amAmazon.trim().length() > 4) {
                            appLink = "amzn://apps/android?p=" + amAmazon;
                            defaultWebsite = false;
                        }
                        if (defaultWebsite && website.trim().length() > 4) {
                            appLink = website;
                        }
                    }

                    if (platform.contentEquals("7")) { // SlideMe
                        if (slidemeId.trim().length() > 4) {
                            appLink = "sam://details?id=" + slidemeId;
                            defaultWebsite = false;
                        }
                        if (defaultWebsite && website.trim().length() > 4) {
                            appLink = website;
                        }
                    }

                    // The chosen link is stored as the row tag, which is what onDialogSelected
                    // opens.
                    nli.add(new NativeListItem(iconUrl, appName, null, appDesc, null, null, null, appLink));
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // If every item was excluded or failed to parse, no dialog is shown.
        if(nli.size() == 0) {
            return;
        }

        nld.setList(nli);
        nld.setOnDialogOptionSelectedListener(onDialogSelected);
        try{
            nld.show(activity.getSupportFragmentManager(), "dialog");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the selected row's tag as a URI; tags of four characters or fewer after trimming are
     * ignored.
     */
    private NativeListDialog.onDialogOptionSelectedListener onDialogSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        public void onDialogOptionSelected(NativeListItem item) {
            if(item == null || item.getTag() == null) {
                return;
            }
            if(item.getTag().trim().length() > 4) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTag().trim()));
                try {
                    activity.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the link, for example a store scheme.
                    e.printStackTrace();
                }
            }
        }
    };

}
