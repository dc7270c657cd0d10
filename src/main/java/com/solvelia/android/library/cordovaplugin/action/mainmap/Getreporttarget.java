/*
 * Reads the report target from the map manager and returns it as a JSON object. The object has
 * latitude and longitude, plus shapeID only when that is not null. For example, a null shapeID
 * gives {"latitude":51.5,"longitude":-0.1}. No arguments are read.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.MapManager;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Getreporttarget gets the current LatLng of the report target.
 */
public class Getreporttarget implements Action {

    private static final String TAG = "MainMap.Getreporttarget Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        // This call is outside the try, so only JSON errors below are caught.
        MapManager.ReportTarget reportTarget = callBack.getActivity().getMapmanager().getReportTarget();

        try {
            JSONObject locationObject = new JSONObject();
            // put throws JSONException for a NaN or infinite coordinate. That leads to the error
            // result.
            locationObject.put("latitude", reportTarget.latLng.getLatitude());
            locationObject.put("longitude", reportTarget.latLng.getLongitude());
            if (reportTarget.shapeID != null) {
                locationObject.put("shapeID", reportTarget.shapeID);
            }

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK, locationObject));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
