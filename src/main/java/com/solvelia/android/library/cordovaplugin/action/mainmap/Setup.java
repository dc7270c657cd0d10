/*
 * Supplies the main map's banner texts. Argument 2 is an object whose "workingOffline" and
 * "serverMaintenance" strings go into a Bundle for the view manager's refreshViews, after which
 * the callback receives OK.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import android.os.Bundle;

import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Setup implements Action {

    private static final String TAG = "MainMap.Setup Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(final ActionCallBack callBack) {
        try {
            final Bundle extras = new Bundle();

            JSONObject jsonObject = callBack.getArgs().getJSONObject(2);
            // Both keys are required. If either is missing, getString throws, nothing is refreshed
            // and the JSON error result is returned instead.
            extras.putString(ViewManager.OFFLINE_TEXT_KEY, jsonObject.getString("workingOffline"));
            extras.putString(ViewManager.MAINTENANCE_TEXT_KEY, jsonObject.getString("serverMaintenance"));

            callBack.getActivity().getViewManager().refreshViews(extras);

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
