/*
 * Passes the number of changes waiting to be sent, and whether that queue has an error, to the
 * view manager. Argument 2 supplies the count and argument 3 an object that may carry a "hasError"
 * flag. Both go into one Bundle that refreshViews reads, and the callback then gets OK.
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

public class Setpendingchangecount implements Action {

    private static final String TAG = "MM.SetOfflineReportCount";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final Bundle extras = new Bundle();

            int pendingChangeCount = callBack.getArgs().getInt(2);
            extras.putInt(ViewManager.OFFLINE_COUNT_KEY, pendingChangeCount);

            // When the object lacks "hasError", the queue key is left out of the Bundle rather
            // than set to false.
            JSONObject errors = callBack.getArgs().getJSONObject(3);
            if (errors != null && errors.has("hasError")) {
                boolean hasError = errors.getBoolean("hasError");
                extras.putBoolean(ViewManager.PENDING_CHANGES_QUEUE, hasError);
            }

            callBack.getActivity().getViewManager().refreshViews(extras);

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
