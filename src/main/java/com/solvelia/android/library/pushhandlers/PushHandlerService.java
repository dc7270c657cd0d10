/*
 * Handles each push intent on the IntentService worker thread: it parses the payload extra as
 * JSON, and the optional title and body extras overwrite notification_title and notification_body.
 * It then picks one handler by category and report id. After the handler returns, the raw payload
 * goes to NotificationSender.sendSilent and any badge value goes to the launcher icon. Any
 * exception from parsing or from a handler is logged, and that also skips the silent send and the
 * badge update for that intent.
 */
package com.solvelia.android.library.pushhandlers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.NotificationSender;
import com.solvelia.android.library.utils.TLog;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerService extends IntentService {

    public static final String TAG = "PushHandler";
    public static final String PAYLOAD_DATA_KEY = "notification_payload";
    public static final String PAYLOAD_TITLE_KEY = "notification_title_payload";
    public static final String PAYLOAD_BODY_KEY = "notification_body_payload";

    public PushHandlerService() {
        super("PushHandlerService");
    }

    public PushHandlerService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            if (intent != null && intent.hasExtra(PAYLOAD_DATA_KEY)) {
                String payload = intent.getExtras().getString(PAYLOAD_DATA_KEY);
                JSONObject json = new JSONObject(payload);
                String title = intent.getExtras().getString(PAYLOAD_TITLE_KEY);
                if (title != null) {
                    json.put("notification_title", title);
                }
                String body = intent.getExtras().getString(PAYLOAD_BODY_KEY);
                if (body != null) {
                    json.put("notification_body", body);
                }

                // A missing category becomes the string "null", which matches no case and falls to
                // the default branch.
                String category = json.optString("category", "null");
                int report_id = json.optInt("report_id", -1);

                switch (category) {
                    case "state_change":
                        new StateChangedHandler().handle(this, json);
                        break;
                    default:
                        // Report handling needs a positive id and both texts. For example,
                        // report_id 42 with a title and body goes to DefaultReportHandler, while
                        // report_id 0 or a missing body goes to the empty DefaultHandler.
                        if (report_id > 0 && json.has("notification_title") && json.has("notification_body")) {
                            new DefaultReportHandler().handle(this, json);
                            break;
                        } else {
                            new DefaultHandler().handle(this, json);
                            // custom handling in your app
                        }
                }

                NotificationSender.sendSilent(this, payload);
                updateBadge(this, json);
            }
        } catch (Exception ex) {
            TLog.e(TAG, ex);
        }
    }

    /**
     * A badge that getInt cannot read as an int, such as "abc", is logged here and leaves the icon
     * count unchanged.
     */
    private static void updateBadge(Context context, @NonNull JSONObject json) {
        if (json.has("badge")) {
            try {
                int badge = json.getInt("badge");
                ShortcutBadger.applyCount(context, badge);
            } catch (Exception ex) {
                TLog.e(new SolveLiaError.Builder(TAG, "Error handling badge", ex).build());
            }
        }
    }

    /**
     * Handlers receive the merged JSON, and one that throws ends the rest of onHandleIntent for
     * that intent.
     */
    public interface NotificationHandler {
        void handle(Context context, JSONObject json) throws JSONException;
    }
}
