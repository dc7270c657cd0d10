package com.solvelia.android.library.net.requestdata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable summary of one shape, as read from a shapes response: its id, its geometry as WKT
 * and its colours as sent ("#RRGGBB" or "#AARRGGBB").
 */
public class ShapeResponseData {
    private final int id;
    private final String wkt;
    private final String normalColor;
    private final String highlightColor;

    /**
     * Every key is required. A missing or mistyped field throws JSONException.
     */
    public ShapeResponseData(JSONObject shapeObj) throws JSONException {
        this.id = shapeObj.getInt("id");
        this.wkt = shapeObj.getString("wkt");
        this.normalColor = shapeObj.getString("normal_color");
        this.highlightColor = shapeObj.getString("highlight_color");
    }

    public int getId() {
        return id;
    }

    public String getWkt() {
        return wkt;
    }

    public String getNormalColor() {
        return normalColor;
    }

    public String getHighlightColor() {
        return highlightColor;
    }
}
