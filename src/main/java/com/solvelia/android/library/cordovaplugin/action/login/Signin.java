/*
 * Signs a user in from the JSON object in the third argument. It first sets the client's user
 * identity, then stores the auth token, client id and optional team id as the current UserInfo.
 * Next it starts the report download service and periodic scheduling. It reloads proximity
 * alerting only if Google Play services are usable, posts the map manager's sign-in hook to the UI
 * thread and ensures the default notification channel exists. A JSONException stops the sequence
 * where it happens and leaves earlier steps in place. The callback then gets the
 * ActionJsonException result.
 */
package com.solvelia.android.library.cordovaplugin.action.login;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrevex.dalrevex4android.DalrevexClient;
import com.dalrevex.dalrevex4android.messages.shared.DalrevexUserInfo;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.proximityalerting.ProximityManager;
import com.solvelia.android.library.utils.ModuleUtils;
import com.solvelia.android.library.utils.NotificationSender;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Signin implements Action {
    private static final String TAG = "LogIn.SignIn";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            JSONObject userInfoJsonObject = callBack.getArgs().getJSONObject(2);
            CordovaActivity activity = callBack.getActivity();
            // The third value joins first and last name with a space, so "Ann" and "Lee" give "Ann
            // Lee". Identifier, FirstName, LastName and Email are all required.
            DalrevexUserInfo userInfo = new DalrevexUserInfo(
                    userInfoJsonObject.getString("Identifier"),
                    userInfoJsonObject.getString("FirstName"),
                    userInfoJsonObject.getString("FirstName") + " " + userInfoJsonObject.getString("LastName"),
                    userInfoJsonObject.getString("Email")
            );

            // Set the client's user info
            DalrevexClient.setUser(userInfo);

            // TeamID becomes null when the key is missing, is JSON null or is the number 0.
            // Otherwise its string form is stored, so 42 gives "42". A non-numeric TeamID string
            // makes getInt throw.
            UserInfo.setCurrentUserInfo(new UserInfo(
                    userInfoJsonObject.getString("AuthToken"),
                    userInfoJsonObject.getString("ClientID"),
                    userInfoJsonObject.isNull("TeamID")
                            || userInfoJsonObject.getInt("TeamID") == 0
                            ? null
                            : userInfoJsonObject.getString("TeamID")
            ), callBack.getActivity());

            // Start the report download service.
            ModuleUtils.getInstance(activity).startReportDownloadService(activity);
            // Setup periodic scheduling
            ModuleUtils.getInstance(activity).startSchedule(activity);

            // Reload the proximity manager when Google Play services are available
            if (checkGooglePlayServices(activity)) {
                ProximityManager.getInstance().reload(activity);
            }
            // The sign-in hook is posted to the UI thread, not called directly. It may therefore
            // run after the OK result below.
            TMHandler.getInstance().postToUiThread(
                    () -> activity.getMapmanager().onSignIn()
            );

            // Ensure the default notification channel exists
            NotificationSender.ensureChannelExists(NotificationSender.ChannelType.DEFAULT, activity);

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }

    /**
     * Returns true only for SUCCESS. For SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and
     * SERVICE_DISABLED, it posts Google Play services' error dialog to the UI thread and returns
     * false. Any other status returns false with no dialog.
     */
    private boolean checkGooglePlayServices(Activity activity) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(activity);

        boolean available = false;

        switch (status) {
            case ConnectionResult.SUCCESS:
                available = true;
                break;

            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                final int statusCode = status;
                // The dialog is shown through a post to the UI thread. This method returns before
                // the dialog appears.
                TMHandler.getInstance().postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(activity, statusCode, 0).show();
                    }
                });
                break;
        }

        return available;
    }
}
