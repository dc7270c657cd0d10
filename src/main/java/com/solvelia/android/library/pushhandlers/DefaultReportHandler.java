/*
 * Turns a push payload into a user notification for one report: it reads the title and body,
 * requires a positive report id, and passes these plus the whole payload serialized as a JSON
 * string to NotificationSender.send. A missing title or body raises JSONException from getString.
 * A report id that is absent or not numeric becomes -1, and that or any value below 1 raises
 * IllegalArgumentException.
 */
package com.solvelia.android.library.pushhandlers;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.utils.NotificationSender;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DefaultReportHandler implements PushHandlerService.NotificationHandler {

    public static final String TAG = "DefaultReportHandler";

    /**
     * handles standard incoming push messages
     *
     * @param context Application context
     * @param json push data
     * @throws IllegalArgumentException if report_id is invalid
     */
    @Override
    public void handle(Context context, JSONObject json) throws JSONException {
        String title = json.getString("notification_title");
        String body = json.getString("notification_body");
        int report_id = json.optInt("report_id", -1);

        if (report_id < 1) {
            throw new IllegalArgumentException("Invalid report id: " + report_id);
        }

        NotificationSender.send(context, report_id, title, body, !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
    }
}
