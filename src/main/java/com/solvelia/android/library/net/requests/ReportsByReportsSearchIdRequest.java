/*
 * Fetches a slice of the reports held under a search id with a GET to api/v4/report_searches/<id>,
 * and asks for that slice through a Range header built in getHeaders. The JSON array response goes
 * through a wrapping listener that turns it into ReportBasicData objects before the caller's
 * listener sees it. Context and the range bounds are kept in fields because Volley calls
 * getHeaders later, when the request is performed, not inside the constructor.
 */
package com.solvelia.android.library.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.solvelia.android.library.net.requestbases.JsonArrayRequest202able;
import com.solvelia.android.library.net.requestdata.ReportBasicData;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    For retrieving large quantities of report data, stored in a cached search.
    Reports are requested in ranges.
 */
public class ReportsByReportsSearchIdRequest extends JsonArrayRequest202able {
    private final static String TAG = "ReportsByReportsSearchIdRequest";
    private static final String API_ROOT = "api/v4";
    private static final String API_PATH = "report_searches";
    /**
     * This is the Range unit name: reports 0 to 49 give the header Range: reports=0-49.
     */
    private static final String HEADER_RANGE_KEY = "reports";

    private final Context context;

    /**
     * These are the inclusive bounds of the slice, read by getHeaders. Both ends count, so 0 and
     * 49 ask for 50 reports.
     */
    private int reportsFromInclusive;
    private int reportsToInclusive;

    /**
     * The parent receives the URL and the parsing listener before the fields below are set, so
     * nothing passed to super can rely on them. appIsInBackground goes to the 202-handling base,
     * and the default retry policy is set after super returns.
     */
    public ReportsByReportsSearchIdRequest(int reportSearchId, int reportsFromInclusive, int reportsToInclusive, Response.Listener<Collection<ReportBasicData>> listener, Response.ErrorListener errorListener, Context context, RequestQueue requestQueue, boolean appIsInBackground) throws AuthFailureError {
        super(Request.Method.GET,
                RequestHelper.createUrl(API_ROOT,
                        API_PATH + "/" + reportSearchId,
                        context), context,
                null,
                getDataParserListener(listener),
                errorListener,
                requestQueue,
                appIsInBackground);
        this.context = context;
        this.reportsFromInclusive = reportsFromInclusive;
        this.reportsToInclusive = reportsToInclusive;
        setRetryPolicy(RequestHelper.getDefaultRetryPolicy());
    }

    private static Response.Listener<JSONArray> getDataParserListener(Response.Listener<Collection<ReportBasicData>> listenerToWrap) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray reportDataJson) {
                // Parsing runs on each delivered array, so the caller only ever gets the parsed
                // collection, never the raw JSON.
                listenerToWrap.onResponse(parseReportDataJsonArray(reportDataJson));
            }
        };
    }

    /**
     * Each element is parsed on its own. One that fails with JSONException, or has an appearance
     * that ReportAppearance does not know, is logged and dropped,
     * so the listener can receive fewer reports than the range asked for, or an empty collection.
     */
    private static Collection<ReportBasicData> parseReportDataJsonArray(JSONArray reportDataJson) {
        Collection<ReportBasicData> reportData = new ArrayList<ReportBasicData>(reportDataJson.length());
        for(int r = 0; r < reportDataJson.length(); r++){
            try {
                JSONObject reportObj = reportDataJson.getJSONObject(r);
                reportData.add(new ReportBasicData(reportObj));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                TLog.d(TAG, e.toString() + ". reportDataJson: " + reportDataJson.toString());
            }
        }
        return reportData;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return RequestHelper.getDefaultHeadersWithRange(context, HEADER_RANGE_KEY, reportsFromInclusive, reportsToInclusive);
    }
}
