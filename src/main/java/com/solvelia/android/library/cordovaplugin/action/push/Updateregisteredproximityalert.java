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
        // On a RuntimeException the error is only logged and actionComplete is never called, so no
        // result is returned.
        try {
            ProximityManager.getInstance().reload(callBack.getActivity());
            callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
        } catch (RuntimeException e) {
            TLog.e(TAG, e);
        }
    }

    @Override
    public boolean keepCallBack() {
        return false;
    }
}
