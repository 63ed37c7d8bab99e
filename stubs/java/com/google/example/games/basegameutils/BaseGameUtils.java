// Stand-in for the games sign-in helper, which no registry here serves: no resolution can be
// started without Google Play services, so each call shows its message in a dialog.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, int fallbackErrorMessage) {
        showAlert(activity, activity.getString(fallbackErrorMessage));
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int actualResponseCode, int errorDescription) {
        showAlert(activity, activity.getString(errorDescription) + " (result " + actualResponseCode + ")");
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }

}
