/*
 * A Volley JSON-array request that treats HTTP 202 as "not ready yet" and re-queues itself with
 * doubling delays until a retry window, measured from creation, would be exceeded.
 * parseNetworkResponse detects the 202, schedules the retry and sets a flag, so the error it
 * returns is not passed to the listener. The constructor also evicts a cached response whose
 * server date is more than a week old.
 */
package com.solvelia.android.library.net.requestbases;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvelia.android.library.net.HttpCode;
import com.solvelia.android.library.net.requests.RequestHelper;
import com.solvelia.android.library.utils.TLog;

import java.util.Date;

import org.json.JSONArray;

public abstract class JsonArrayRequest202able extends JsonArrayRequestBase {
    private static final String TAG = "JsonArrayRequest202able";

    private final RequestQueue queue;
    /**
     * 7 * 86,400,000 = 604,800,000 ms, which still fits in int arithmetic.
     */
    private final long ONE_WEEK_TIME = 7 /* days */ * 86400000 /* milliseconds in a day */;

    /**
     * Links parseNetworkResponse to deliverError: the error response returned on a 202 reaches
     * deliverError, and this flag makes it swallow exactly that one error.
     */
    private boolean justHad202 = false;
    /**
     * Set once at construction; the same instance is re-queued on each retry, so the window is
     * never reset.
     */
    private Date firstTryDate = new Date();
    private long lastRetryWaitDuration = 0;
    private final boolean appIsInBackground;

    public JsonArrayRequest202able(int method, String url, Context context, @Nullable JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, RequestQueue queue, boolean appIsInBackground) {
        super(method, url, context, jsonRequest, listener, errorListener);
        this.queue = queue;
        final Cache.Entry entry = queue.getCache().get(url);
        if (entry != null && entry.serverDate < System.currentTimeMillis() - ONE_WEEK_TIME) {
            queue.getCache().remove(url);
        }
        this.appIsInBackground = appIsInBackground;
    }

    @Override
    public void deliverError(VolleyError error) {
        if (justHad202) {
            justHad202 = false;
        } else {
            super.deliverError(error);
        }
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == HttpCode.ACCEPTED.getCode()) {
            if (canRetryAgain()) {
                TLog.d(TAG, "202 received, trying again later");
                justHad202 = true;
                retry();
                return Response.error(new VolleyError(response));
            }

            TLog.d(TAG, "202 received, but already retried enough");
        }
        return super.parseNetworkResponse(response);
    }

    /**
     * Retries only if the next attempt would start before the window ends: foreground and
     * background use different window sizes from RequestHelper.
     */
    private boolean canRetryAgain() {
        return new Date(now().getTime() + getNextWaitDuration()).before(getEndOfRetryWindow());
    }


    private Date now() {
        return new Date();
    }

    private Date getEndOfRetryWindow() {
        long retryWindowSize = RequestHelper.MAX_RETRY_WINDOW_FOR_202;

        if (isAppInBackground()) {
            retryWindowSize = RequestHelper.MAX_RETRY_WINDOW_FOR_202_IN_BG;
        }

        return new Date(firstTryDate.getTime() + retryWindowSize);
    }

    private boolean isAppInBackground() {
        return this.appIsInBackground;
    }

    /**
     * The first wait is the minimum for the foreground or background state, and each later wait
     * doubles it: m, 2m, 4m, and so on.
     */
    private long getNextWaitDuration() {
        return lastRetryWaitDuration == 0 ? (isAppInBackground() ? RequestHelper.MIN_WAIT_AFTER_HTTP_202_APP_IN_BG : RequestHelper.MIN_WAIT_AFTER_HTTP_202) : lastRetryWaitDuration * 2;
    }

    /**
     * The wait is stored before scheduling, so the next canRetryAgain check already uses the
     * doubled value.
     */
    private void retry() {
        lastRetryWaitDuration = getNextWaitDuration();
        RequestHelper.retryRequestAfter202(new Runnable() {
            @Override
            public void run() {
                // Re-adds this same object, so justHad202, firstTryDate and the last wait carry
                // over to the next attempt.
                queue.add(JsonArrayRequest202able.this);
            }
        }, lastRetryWaitDuration);
    }
}
