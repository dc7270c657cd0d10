package com.solvelia.android.library.cordovaplugin;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.utils.TLog;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/** This abstract Event class is used to implement all CallBackEvents generated in the application */
@Instrumented
public abstract class Event {
    public static final String TAG = "AbstractEvent";

    private final CordovaActivity activity;

    public Event(CordovaActivity activity) {
        this.activity = activity;
    }

    /** return the status of the event.
     * @return the status (PluginResult.Status) of the event.*/
    protected abstract PluginResult.Status getStatus();

    /** return the message of the event.
     * @return The message. This information will be passed to the callBack*/
    protected abstract JSONObject getMessage();

    /** send the event via the CallbackContext */
    public boolean send() {
        TLog.d(TAG, "Sending Event: " + this.getClass().getName());
        boolean ret = true;
        CallbackContext callback = activity.getCordovaCallback();
        if (callback == null) {
            ret = false;
        } else {
            PluginResult.Status status = getStatus();
            JSONObject message = getMessage();

            //Log lines to determine whether events are being sent
            TLog.i(TAG, "CDP Event: " + message);

            PluginResult pr = new PluginResult(status, message);
            TLog.i(TAG, "SENDRESULT for ACTION: " + this.getClass().getName() + " Result: (" + pr.getStatus() + ")" + pr.getMessage());
            // Keeps the JS callback open so later events can be delivered through the same
            // callback.
            pr.setKeepCallback(true);
            callback.sendPluginResult(pr);
        }
        return ret;
    }

    protected JSONObject formatMessage(String target, String name) {
        return formatMessage(target, name, null);
    }

    /**
     * Builds {"target", "name", "data"}, leaving "data" out when it is null. For example,
     * formatMessage("map", "ready") gives {"target":"map","name":"ready"}.
     */
    protected JSONObject formatMessage(String target, String name, Object data) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("target", target);
        eventData.put("name", name);

        if (data != null) {
            eventData.put("data", data);
        }

        return new JSONObject(eventData);
    }
}
