/*
 * Sets the map defaults from the third argument: a default location and a default zoom, both
 * stored on the map manager. It then sends the current location-permission state. If permission is
 * held, it also sends a location update. Only JSONException is caught and turned into the result
 * through ActionJsonException. Other exceptions go to the caller.
 */
package com.solvelia.android.library.cordovaplugin.action.location;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.cordovaplugin.event.LocationPermissionChange;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Setup implements Action {
    private static final String TAG = "Location.Setup Action";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            CordovaArgs args = callBack.getArgs();
            CordovaActivity activity = callBack.getActivity();

            // Expected shape:
            // {"defaultLocation":{"latitude":51.5,"longitude":-0.1},"defaultZoom":12}. The
            // location is applied before defaultZoom is read. So a payload with no defaultZoom
            // still changes the default location and then fails.
            JSONObject data = args.getJSONObject(2);

            JSONObject defaultLocation = data.getJSONObject("defaultLocation");
            LatLng latLng = new LatLng(defaultLocation.getDouble("latitude"), defaultLocation.getDouble("longitude"));
            activity.getMapmanager().setDefaultLocation(latLng);

            // getInt cuts off a fractional zoom, so 12.7 becomes 12.
            int defaultZoom = data.getInt("defaultZoom");
            activity.getMapmanager().setDefaultZoom(defaultZoom);

            TLog.d(TAG, "Setting default location: " + latLng.toString());
            TLog.d(TAG, "Setting default zoom: " + defaultZoom);

            // Send current permission response
            new LocationPermissionChange(activity).send();

            // The permission event above is sent in every case. The location update is only sent
            // when permission is granted.
            if (activity.getPermissionsManager().hasLocationPermissions()) {
                activity.getLocationManager().sendUpdate();
            }

            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }
    }
}
