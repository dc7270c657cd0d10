/*
 * Reads integer channel ids from the array in the third argument and disables each through Report,
 * in order. An empty array changes nothing and reports OK. A numeric string such as "7" counts as
 * 7. A non-numeric element stops the loop there, so earlier ids stay disabled. The callback then
 * gets the ActionJsonException result.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.annotations.Report;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * Disables the given channel ids on the map.
 */
public class Removechannel implements Action {

    private static final String TAG = "MainMap.AddMarker";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONArray channels = callBack.getArgs().getJSONArray(2);

            for (int i = 0; i < channels.length(); i++) {
                Report.disableChannel(channels.getInt(i));
            }

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
