/*
 * Receives Firebase messages, copies every data entry into a JSON object and hands its serialized
 * form to PushHandlerService in an intent. If the message also has a notification part, its title
 * and body travel as separate extras, which PushHandlerService writes over notification_title and
 * notification_body. Any failure while building or starting the intent is logged, and the message
 * is dropped.
 */
package com.solvelia.android.library.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.pushhandlers.PushHandlerService;
import com.solvelia.android.library.utils.TLog;

import java.util.Map;

import org.json.JSONObject;

@Instrumented
public abstract class SolveliaMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SolveliaMsgSrvc";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "OnMessageRecevied");
        try {
            Map<String, String> data = remoteMessage.getData();
            JSONObject json = new JSONObject();

            for (String key : data.keySet()) {
                // Data values are always strings, so a numeric report_id arrives as "42" and is
                // read later with optInt, which converts it to a number.
                json.put(key, data.get(key));
            }
            Intent intent = new Intent(this, PushHandlerService.class);
            intent.putExtra(PushHandlerService.PAYLOAD_DATA_KEY, !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));

            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                intent.putExtra(PushHandlerService.PAYLOAD_TITLE_KEY, notification.getTitle());
                intent.putExtra(PushHandlerService.PAYLOAD_BODY_KEY, notification.getBody());
            }
            startService(intent);
        } catch (Exception ex) {
            TLog.e(TAG, ex);
        }
    }
}
