package com.solvelia.android.library.pushhandlers;

import android.content.Context;

import org.json.JSONObject;

/**
 * No-op fallback for pushes that are neither state changes nor complete report alerts; the payload
 * is still sent silently.
 */
public class DefaultHandler implements PushHandlerService.NotificationHandler {
    @Override
    public void handle(Context context, JSONObject data) {
        // left intentionally empty for custom handling of push notifications
    }
}
