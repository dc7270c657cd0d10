/*
 * Asks the server for a report search id with a GET to api/v4/reports/search, using the filter's
 * query parameters, and hands the numeric id to the listener. ReportsByReportsSearchIdRequest
 * takes that id to fetch the reports in ranges. The JSON object response is unwrapped by a static
 * parsing listener that is built before super runs, since it needs only the two listeners.
 */
package com.solvelia.android.library.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.net.requestbases.JsonObjectRequestBase;
import com.solvelia.android.library.net.requestdata.ReportFilterInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsSearchIdRequest extends JsonObjectRequestBase {
    private final static String TAG = "ReportsSearchIdRequest";
    private static final String API_ROOT = "api/v4";
    private static final String API_PATH = "reports/search";

    private final Context context;

    /**
     * The filter is turned into the URL string once, here, so later changes to the filter object
     * do not reach this request. The default retry policy is applied after super.
     */
    public ReportsSearchIdRequest(ReportFilterInfo reportFilterInfo, Response.Listener<Integer> listener, Response.ErrorListener errorListener, Context context) throws AuthFailureError {
        super(Request.Method.GET,
                RequestHelper.createUrl(API_ROOT,
                        API_PATH,
                        reportFilterInfo.toMap(),
                        context), context,
                null,
                getDataParserListener(listener, errorListener),
                errorListener);
        this.context = context;
        setRetryPolicy(RequestHelper.getDefaultRetryPolicy());
    }

    private static Response.Listener<JSONObject> getDataParserListener(Response.Listener<Integer> listenerToWrap, final Response.ErrorListener errorListener) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject searchIdJson) {
                // A response without an integer "id" is reported through SolveLiaError and
                // passed to errorListener as a ParseError. The success listener is then never
                // called.
                try {
                    int id = searchIdJson.getInt("id");
                    // This line is only reached when "id" is present and readable as an int.
                    listenerToWrap.onResponse(id);
                } catch (JSONException e){
                    new SolveLiaError.Builder().setThrowable(e).setTag(TAG).build().send();
                    errorListener.onErrorResponse(new ParseError(e));
                }
            }
        };
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return RequestHelper.getDefaultHeaders(context);
    }
}
