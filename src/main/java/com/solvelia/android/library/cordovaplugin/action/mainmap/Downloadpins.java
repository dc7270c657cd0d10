/*
 * For each URL string in the array in the third argument, builds a ReportPin with the activity, a
 * null second argument, that URL and false. The new objects are not stored here. An empty array
 * creates none and reports OK. A bad element stops the loop there, keeps the pins already built
 * and returns the ActionJsonException result.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.annotations.ReportPin;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Downloadpins implements Action {

    private static final String TAG = "MM.DownloadPins";

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONArray urls = callBack.getArgs().getJSONArray(2);

            for (int i = 0; i < urls.length(); i++) {
                new ReportPin(callBack.getActivity(), null, urls.getString(i), false);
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
