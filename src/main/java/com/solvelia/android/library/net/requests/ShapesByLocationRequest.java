/*
 * Fetches a range of shapes near a WKT location with a GET to api/v4/shapes. The location, the
 * distance and the wanted color fields go as query parameters, and the range goes as a Range
 * header. The JSON array response is parsed element by element into ShapeResponseData before the
 * caller's listener gets it. The range bounds and Context sit in fields for getHeaders, which
 * Volley calls when the request is performed.
 */
package com.solvelia.android.library.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.solvelia.android.library.net.requestbases.JsonArrayRequest202able;
import com.solvelia.android.library.net.requestdata.ShapeResponseData;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve shapes near the given WKT location.
 */

public class ShapesByLocationRequest extends JsonArrayRequest202able {
    private final static String TAG = "ShapesRequest";

    private static final String API_ROOT = "api/v4";
    private static final String API_PATH = "shapes";
    private static final String HEADER_RANGE_KEY = "shapes";

    private final Context context;
    private final int shapesFromInclusive;
    private final int shapesToInclusive;

    public ShapesByLocationRequest(String nearWkt, double nearToDistance, final int shapesFromInclusive, final int shapesToInclusive, Response.Listener<Collection<ShapeResponseData>> listener, Response.ErrorListener errorListener, Context context, RequestQueue requestQueue) throws AuthFailureError {

        // Always passes false as the background flag to the 202-handling base. The report range
        // request, by contrast, takes this flag from its caller.
        super(Request.Method.GET, RequestHelper.createUrl(API_ROOT, API_PATH, getQueryParams(nearWkt, nearToDistance), context), context,
                null,
                getDataParserListener(listener),
                errorListener,
                requestQueue,
                false);
        this.context = context;
        this.shapesFromInclusive = shapesFromInclusive;
        this.shapesToInclusive = shapesToInclusive;
        setRetryPolicy(RequestHelper.getDefaultRetryPolicy());
    }

    private static Map<String,String> getQueryParams(String wkt, double distance) {
        Map<String,String> queryParamsMap = new HashMap<>();
        // Requests highlight_color and normal_color as one comma-separated fields value.
        queryParamsMap.put("fields", "highlight_color,normal_color");
        queryParamsMap.put("near_wkt", wkt);
        // The distance is concatenated as Java's double text, so 250 gives "250.0".
        queryParamsMap.put("near_to_distance", "" + distance);
        return queryParamsMap;
    }


    private static Response.Listener<JSONArray> getDataParserListener(final Response.Listener<Collection<ShapeResponseData>> listenerToWrap) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray shapeData) {
                listenerToWrap.onResponse(parseShapeDataJsonArray(shapeData));
            }
        };
    }

    /**
     * Unlike the report parser, this catches only JSONException, so any other exception from
     * building one ShapeResponseData escapes the listener instead of skipping that element. Caught
     * failures are logged and skipped, which can leave fewer shapes or an empty collection.
     */
    private static Collection<ShapeResponseData> parseShapeDataJsonArray(final JSONArray shapeResponseDataJson) {
        Collection<ShapeResponseData> shapeResponseData = new ArrayList<ShapeResponseData>(shapeResponseDataJson.length());
        for(int r = 0; r < shapeResponseDataJson.length(); r++){
            try {
                JSONObject shapeObj = shapeResponseDataJson.getJSONObject(r);
                shapeResponseData.add(new ShapeResponseData(shapeObj));
            } catch (JSONException e) {
                e.printStackTrace();
                TLog.d(TAG, e.toString() + ". shapeDataJson: " + shapeResponseDataJson.toString());
            }
        }
        return shapeResponseData;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The Range unit is shapes, so 0 and 19 give Range: shapes=0-19.
        return RequestHelper.getDefaultHeadersWithRange(context, HEADER_RANGE_KEY, shapesFromInclusive, shapesToInclusive);
    }
}
