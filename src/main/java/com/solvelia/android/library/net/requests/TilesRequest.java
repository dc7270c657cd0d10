/*
 * Requests the tiles covering a WKT area at a given scale with a GET to api/v4/tiles, and hands
 * the parsed Tile collection to the listener. Parsing is all-or-nothing: one bad element is
 * reported through SolveLiaError, and the whole response goes to the error listener as a
 * ParseError. No Range header is used, and getHeaders returns only the defaults.
 */
package com.solvelia.android.library.net.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.net.requestbases.JsonArrayRequestBase;
import com.solvelia.android.library.net.tile.Tile;
import com.solvelia.android.library.net.tile.TileScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TilesRequest extends JsonArrayRequestBase {
    private final static String TAG = "TilesRequest";
    private static final String API_ROOT = "api/v4";
    private static final String API_PATH = "tiles";

    private final Context context;

    /**
     * Query parameters are built from scale and area before super runs, and the default retry
     * policy is set afterwards.
     */
    public TilesRequest(String areaWkt, TileScale scale, Response.Listener<Collection<Tile>> listener, Response.ErrorListener errorListener, Context context) throws AuthFailureError {
        super(Request.Method.GET,
                RequestHelper.createUrl(API_ROOT,
                        API_PATH,
                        getQueryParams(scale, areaWkt),
                        context), context,
                null,
                getDataParserListener(listener, errorListener),
                errorListener);
        this.context = context;
        setRetryPolicy(RequestHelper.getDefaultRetryPolicy());
    }

    private static Response.Listener<JSONArray> getDataParserListener(Response.Listener<Collection<Tile>> listenerToWrap,
                                                                      final Response.ErrorListener errorListener) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray tileDataJson) {
                try {
                    // The success listener is called only when every element parsed, so a partial
                    // list is never delivered.
                    Collection<Tile> tiles = parseTileDataJsonArray(tileDataJson);
                    listenerToWrap.onResponse(tiles);
                } catch (JSONException e) {
                    new SolveLiaError.Builder().setThrowable(e).setTag(TAG).build().send();
                    errorListener.onErrorResponse(new ParseError(e));
                }
            }
        };
    }

    private static Map<String,String> getQueryParams(TileScale scale, String areaWkt) {
        Map<String,String> queryParamsMap = new HashMap<>();
        // Sends TileScale.getScale() as text through string concatenation.
        queryParamsMap.put("scale", "" + scale.getScale());
        queryParamsMap.put("area", areaWkt);
        return queryParamsMap;
    }

    /**
     * Throws on the first element that is not a JSON object, or that Tile rejects with
     * JSONException, and drops the elements already parsed. An empty array gives an empty
     * collection.
     */
    private static Collection<Tile> parseTileDataJsonArray(JSONArray tileDataJson) throws JSONException {
        Collection<Tile> tileData = new ArrayList<Tile>(tileDataJson.length());
        for(int t = 0; t < tileDataJson.length(); t++){
            JSONObject tileObj = tileDataJson.getJSONObject(t);
            tileData.add(new Tile(tileObj));
        }
        return tileData;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return RequestHelper.getDefaultHeaders(context);
    }
}
