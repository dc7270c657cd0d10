package com.solvelia.android.library.net;

import com.android.volley.Request;

/**
 * Cancels one request and remembers that it did. Thread-safe, since the request is set on one
 * thread and cancelled from another.
 */
public class RequestCanceller {
    private Request<?> request;
    private boolean cancelled = false;

    public synchronized void setRequest(Request<?> request) {
        this.request = request;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
    }
}
