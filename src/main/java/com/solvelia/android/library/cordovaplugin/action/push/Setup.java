/*
 * Runs push setup by reading the current Firebase Cloud Messaging token and, when one exists,
 * sending it to the web layer as a Token event. The action always completes with OK, even when no
 * token is available yet or sending it fails.
 */
package com.solvelia.android.library.cordovaplugin.action.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvelia.android.library.cordovaplugin.Action;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.cordovaplugin.event.push.Token;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class Setup implements Action {
    private static final String TAG = "Push.Setup Action";
    @Override
    public void performAction(ActionCallBack callBack) {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (refreshedToken != null) {
            TLog.d(TAG, "FCM Token: " + refreshedToken);
            try {
                new Token(callBack.getActivity(), refreshedToken).send();
            } catch (JSONException ex) {
                TLog.e(new SolveLiaError.Builder(TAG, "Unable to send token to cordova", ex).build());
            }
        }
        callBack.actionComplete(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public boolean keepCallBack() {
        return false;
    }
}
