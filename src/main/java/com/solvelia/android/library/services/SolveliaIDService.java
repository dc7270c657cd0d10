/*
 * Receives each new Firebase registration token, logs it and sends it through a Token event on the
 * running CordovaActivity. Token or JSON errors are only logged.
 */
package com.solvelia.android.library.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.event.push.Token;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;

public class SolveliaIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMIDService";

    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Refreshed token: " + refreshedToken);
            CordovaActivity cordovaActivity = CordovaActivity.getInstance();
            // Without a live activity instance, the refreshed token is not forwarded from here and
            // appears only in the debug log.
            if (cordovaActivity != null) {
                new Token(cordovaActivity, refreshedToken).send();
            }
        } catch (RuntimeException | JSONException ex) {
            TLog.e(TAG, ex);
        }
    }
}
