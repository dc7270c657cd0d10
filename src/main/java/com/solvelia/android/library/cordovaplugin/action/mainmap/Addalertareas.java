/*
 * Updates alert areas from a JSON array in the third argument. Each element object is passed with
 * the activity to AlertArea.update, in order, and then OK is reported. An empty array reports OK
 * and changes nothing. If the element at index 1 is not an object, index 0 stays updated and the
 * rest are skipped. The callback then gets the ActionJsonException result.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.annotations.AlertArea;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Addalertareas implements Action {

    private static final String TAG = "MM.AddAlertAreas";

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONArray alertAreas = callBack.getArgs().getJSONArray(2);

            for (int i = 0; i < alertAreas.length(); i++) {
                AlertArea.update(callBack.getActivity(), alertAreas.getJSONObject(i));
            }

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }

    }

    @Override
    public boolean keepCallBack() {
        return false;
    }


}
