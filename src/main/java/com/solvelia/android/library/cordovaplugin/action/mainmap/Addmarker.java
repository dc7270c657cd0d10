/*
 * Reads a JSON array of marker objects from the third argument and passes each one, with the
 * activity, to Report.addReportMarker in array order. An empty array adds nothing and reports OK.
 * A non-object element stops the loop there, so markers before it stay added. The callback then
 * gets the ActionJsonException result instead of OK.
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
 * Adds report markers to the map.
 */
public class Addmarker implements Action {

    private static final String TAG = "MainMap.AddMarker";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONArray markers = callBack.getArgs().getJSONArray(2);

            for (int i = 0; i < markers.length(); i++) {
                Report.addReportMarker(callBack.getActivity(), markers.getJSONObject(i));
            }

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
