/*
 * Base for actions that report a map's center: subclasses supply the point through getCenter, and
 * performAction turns it into a JSON object with "latitude" and "longitude" and completes with OK.
 * A JSON failure is answered with the error result from ActionJsonException. Unlike GetRegion, the
 * work runs on the thread that called performAction.
 */
package com.solvelia.android.library.cordovaplugin.action.shared;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetCenter implements Action {
    private final static String TAG = "GetCenter Abstract";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    /**
     * This should obtain the center of the map and send a callback action complete.
     *
     * @param callBack
     */
    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            JSONObject data = new JSONObject();
            LatLng position = getCenter(callBack);
            data.put("latitude", position.getLatitude());
            data.put("longitude", position.getLongitude());
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK, data));
        } catch (JSONException ex) {
            callBack.actionComplete(ActionJsonException.send(TAG, ex));
        }
    }

    /**
     * performAction reads the returned point without a null check, so implementations are expected
     * to return a non-null position.
     */
    protected abstract LatLng getCenter(ActionCallBack callBack);
}
