/*
 * Reports an event-sending failure as an error tagged Offline, and returns nothing. Without a
 * message, "Event send exception" is used.
 */
package com.solvelia.android.library.exceptions;

public class EventJsonException {
    public static void send(String tag, String message, Throwable ex) {
        new SolveLiaError.Builder(tag, message, ex)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
    }
    public static void send(String tag, String message) {
        new SolveLiaError.Builder(tag, message)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
    }
    public static void send(String tag, Throwable ex) {
        new SolveLiaError.Builder(tag, "Event send exception", ex)
                .addTags(ErrorTags.Offline)
                .build()
                .send();
    }
}
