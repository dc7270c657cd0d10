/*
 * Base for actions that report a map's visible area: subclasses supply bounds through getBounds,
 * and performAction reports them as a JSON object with "sw" and "ne" corners, each holding
 * "latitude" and "longitude". The work is posted to the activity's UI thread, so performAction
 * returns before the result is sent.
 */
package com.solvelia.android.library.cordovaplugin.action.shared;

import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetRegion implements Action {

    private final static String TAG = "GetRegion Abstract";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    /**
     * This should obtain the visible bounds of the map and send a callback action complete.
     *
     * @param callBack
     */
    @Override
    public void performAction(final ActionCallBack callBack) {
        // getBounds runs inside this runnable, on the UI thread, not on the thread that called
        // performAction.
        callBack.getActivity().runOnUiThread(() -> {
            try {

                LatLngBounds bounds = getBounds(callBack);
                // A null from getBounds is turned into a NullPointerException so it reaches the
                // catch below, which logs a warning and answers with a plain error result.
                if (bounds == null) {
                    throw new NullPointerException("Bounds is null");
                }
                JSONObject data = new JSONObject();

                JSONObject southWest = new JSONObject();
                JSONObject northEast = new JSONObject();

                // The corners come from the bounds' edges: for bounds spanning latitude 10 to 30
                // and longitude 20 to 40, this gives sw {10, 20} and ne {30, 40}.
                southWest.put("latitude", bounds.getLatSouth());
                southWest.put("longitude",  bounds.getLonWest());
                northEast.put("latitude", bounds.getLatNorth());
                northEast.put("longitude", bounds.getLonEast());

                data.put("sw", southWest);
                data.put("ne", northEast);

                callBack.actionComplete(new PluginResult(PluginResult.Status.OK, data));
            } catch (NullPointerException ex) {
                TLog.w(TAG, "Null Pointer:" + ex.getMessage());
                callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
            } catch (JSONException ex) {
                callBack.actionComplete(ActionJsonException.send(TAG, ex));
            }
        });
    }

    @Nullable
    protected abstract LatLngBounds getBounds(ActionCallBack callBack);
}
