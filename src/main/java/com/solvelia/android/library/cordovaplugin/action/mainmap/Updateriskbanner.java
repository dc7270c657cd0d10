/*
 * Sets the risk banner's height from the "height" number in argument 2's object and passes it to
 * the view manager as a float. The callback gets OK, or the JSON error result if the object or
 * field is missing.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Updateriskbanner implements Action {

    private static final String TAG = "MainMap.UpdateRiskBanner";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(final ActionCallBack callBack) {

        try {
            final CordovaArgs jsonArgs = callBack.getArgs();
            JSONObject dimensionMap = jsonArgs.getJSONObject(2);
            // getDouble returns a double that is narrowed to float. For example, 48.5 becomes
            // 48.5f, while values needing more precision than a float holds are rounded.
            float height = (float)dimensionMap.getDouble("height");

            callBack.getActivity().getViewManager().setRiskBannerHeight(height);

            callBack.actionComplete( new PluginResult(PluginResult.Status.OK) );

        } catch (JSONException e) {
            callBack.actionComplete( ActionJsonException.send(TAG, e) );
        }
    }
}
