/*
 * Reloads the registered proximity alerts through the shared ProximityManager for the calling
 * activity and reports OK once the reload returns.
 */
package com.solvelia.android.library.cordovaplugin.action.push;

import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.proximityalerting.ProximityManager;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.PluginResult;

public class Updateregisteredproximityalert implements Action {
    final static private String TAG = "Push.UpdateRegisteredProximityAlerts";

    @Override
    public void performAction(ActionCallBack callBack) {
        // On a RuntimeException the error is logged and answered with an error result.
        try {
            // reload runs on the calling thread, so the OK result is sent only after it finishes
            // without throwing.
            ProximityManager.getInstance().reload(callBack.getActivity());
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (RuntimeException e) {
            TLog.e(TAG, e);
            callBack.actionComplete(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    @Override
    public boolean keepCallBack() {
        return false;
    }
}
