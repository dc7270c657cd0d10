/*
 * Reports an action failure as an error tagged Offline, then returns an ERROR PluginResult for the
 * caller to hand back. The overloads differ only in whether a message and a throwable are given;
 * without a message, "Action exception" is used.
 */
package com.solvelia.android.library.exceptions;

import org.apache.cordova.PluginResult;

public class ActionJsonException {
    public static PluginResult send(String tag, String message, Throwable ex) {
        new SolveLiaError.Builder(tag, message, ex)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
        return new PluginResult(PluginResult.Status.ERROR);
    }
    public static PluginResult send(String tag, String message) {
        new SolveLiaError.Builder(tag, message)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
        return new PluginResult(PluginResult.Status.ERROR);
    }
    public static PluginResult send(String tag, Throwable ex) {
        new SolveLiaError.Builder(tag, "Action exception", ex)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
        return new PluginResult(PluginResult.Status.ERROR);
    }
}
