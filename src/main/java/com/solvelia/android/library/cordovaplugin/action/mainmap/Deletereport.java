/*
 * Removes one report from proximity alerting. It reads reportId and channelId from the object in
 * the third argument and passes both, with the activity, to the proximity manager. For
 * {"reportId":12,"channelId":3}, removeReport receives 12 and 3. Both keys are required. If one is
 * missing, the call is skipped and the ActionJsonException result is returned.
 */
package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.exceptions.ActionJsonException;
import com.solvelia.android.library.proximityalerting.ProximityManager;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Deletereport implements Action{


    private static final String TAG = "MainMap.AddMarker";

    @Override
    public boolean keepCallBack() {
        return false;
    }

    @Override
    public void performAction(ActionCallBack callBack) {
        try {
            final JSONObject report = callBack.getArgs().getJSONObject(2);
            System.out.println();
            int reportId = report.getInt("reportId");
            int channelId = report.getInt("channelId");
            ProximityManager.getInstance().removeReport(callBack.getActivity(), reportId, channelId);
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (JSONException e) {
            callBack.actionComplete(ActionJsonException.send(TAG, e));
        }

    }

}
