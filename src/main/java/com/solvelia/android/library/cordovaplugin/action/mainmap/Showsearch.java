/*
 * Opens search on the main map by sending refreshViews a Bundle with the search-active flag set
 * and the search parameters from argument 2 as a JSON string. The class is marked @Instrumented,
 * and JSONObjectInstrumentation.toString serializes the parameters.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import android.os.Bundle;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.ViewManager;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class Showsearch implements Action {

    private static final String TAG = "MM.ShowSearch";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(final ActionCallBack callBack) {
        try {
            final Bundle extras = new Bundle();
            // The flag is always true here, so this action only turns search on.
            extras.putBoolean(ViewManager.SEARCH_ACTIVE_KEY, true);

            Object jsonObject = callBack.getArgs().getJSONObject(2);
            // The parameters are stored in the Bundle as a String, not as a JSON object.
            extras.putString(ViewManager.SEARCH_PARAMS_KEY, !(jsonObject instanceof JSONObject) ? jsonObject.toString() : JSONObjectInstrumentation.toString((JSONObject)jsonObject));

            callBack.getActivity().getViewManager().refreshViews(extras);

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
