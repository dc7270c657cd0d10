package com.solvelia.android.library.net.requestbases;

import android.content.Context;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solvelia.android.library.net.requests.RequestHelper;

import org.json.JSONObject;

/**
 * A JSON object request that passes the status of every response and error to
 * RequestHelper.checkServerStatus, so a maintenance or force-upgrade answer sets the app state.
 */
public class JsonObjectRequestBase extends JsonObjectRequest {
    private final Context context;

    public JsonObjectRequestBase(int method, String url, Context context, @Nullable JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        RequestHelper.checkServerStatus(context, response.statusCode);
        return super.parseNetworkResponse(response);
    }

    /**
     * Called on the network thread once the request has failed for good. Errors without a
     * response (timeouts, no connection) have no status to check.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        if (error.networkResponse != null) {
            RequestHelper.checkServerStatus(context, error.networkResponse.statusCode);
        }
        return super.parseNetworkError(error);
    }
}
