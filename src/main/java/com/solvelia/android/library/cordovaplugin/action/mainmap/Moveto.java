/*
 * Reads latitude and longitude from the object in the third argument, asks the map manager to move
 * to that LatLng, then reports OK. Both keys are required. getDouble also accepts numeric strings,
 * so "51.5" works. A missing or non-numeric key skips the move and completes with the
 * ActionJsonException result. No range check is made here.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Moves the map camera to a location.
 */
public class Moveto implements Action {

    private static final String TAG = "MM.Moveto";

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONObject data = callBack.getArgs().getJSONObject(2);

            final double latitude = data.getDouble("latitude");
            final double longitude = data.getDouble("longitude");

            callBack.getActivity().getMapmanager().moveTo(new LatLng(latitude, longitude));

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
