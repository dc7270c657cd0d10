/*
 * Turns a named app state on or off at the script side's request. Argument 2 is an object with
 * "state_name" and "is_state_enabled". The name is mapped to an AppState.State, and
 * AppState.getInstance() applies the change together with the activity. The callback receives OK
 * once setState returns, ERROR for an unknown name, or the JSON error result when either field is
 * missing or has the wrong type.
 */
package com.solvelia.android.library.cordovaplugin.action.networkconnection;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.net.AppState;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Changestate implements Action {

    private static final String TAG = "Net.Changestate Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONObject jsonObjectArgs = callBack.getArgs().getJSONObject(2);

            // Both fields are read before the name is checked, so a missing or non-boolean
            // "is_state_enabled" fails as a JSON error even when the name is also unknown.
            final String stateName = jsonObjectArgs.getString("state_name");
            final boolean isStateEnabled = jsonObjectArgs.getBoolean("is_state_enabled");

            // forCordovaName returns null for names with no Android state. In that case a
            // SolveLiaError is sent, setState is skipped and the answer is an error.
            final AppState.State newState = AppState.State.forCordovaName(stateName);
            if (newState == null) {
                new SolveLiaError.Builder()
                        .setMessage("state_name '" + stateName + "' is invalid/not implemented on Android")
                        .setTag(TAG)
                        .build()
                        .send();
                callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
                return;
            }

            AppState.getInstance().setState(newState, isStateEnabled, callBack.getActivity());
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));

        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
