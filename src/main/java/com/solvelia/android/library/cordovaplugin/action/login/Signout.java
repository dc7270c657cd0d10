/*
 * Clears the signed-in state. It deletes the stored user info and all tile download records, then
 * completes the callback with OK. Only after that does it remove all proximity-alert reports, so
 * the OK result is delivered before that cleanup runs. There is no exception handling, so a
 * failure in any step goes to the caller.
 */
package com.solvelia.android.library.cordovaplugin.action.login;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.TileDownloadInfo;
import com.solvelia.android.library.proximityalerting.ProximityManager;

import org.apache.cordova.PluginResult;

public class Signout implements Action {

    private static final String TAG = "LogIn.SignIn";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        CordovaActivity activity = callBack.getActivity();
        UserInfo.deleteCurrentUserInfo(activity);
        TileDownloadInfo.getInstance(activity).deleteAll();
        callBack.actionComplete(new PluginResult(PluginResult.Status.OK));

        // clear all proximity alert reports
        ProximityManager.getInstance().removeAllReports(activity);
    }
}
