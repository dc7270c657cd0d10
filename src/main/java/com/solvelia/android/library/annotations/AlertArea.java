package com.solvelia.android.library.annotations;

import android.support.annotation.UiThread;
import android.util.SparseArray;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.exceptions.ErrorTags;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.net.requestdata.ShapeResponseData;
import com.solvelia.android.library.shapes.TMShapeFactory;
import com.solvelia.android.library.shapes.abstractshapes.TMShape;
import com.solvelia.android.library.utils.TLog;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.json.JSONException;
import org.json.JSONObject;

import solvelia.com.library.android.cordova.R;

/**
 * Alert areas drawn on the main map, one per id. An area is given as a shape:
 * {"id": int, "wkt": "POLYGON((lon lat, ...))"} with optional "normal_color" and
 * "highlight_color" ("#RRGGBB" or "#AARRGGBB", red by default).
 */
public class AlertArea {
    private static final String TAG = "AlertArea";
    private static final String ALERT_COLOR = "#FF0000";

    /**
     * The drawn areas by id. Only read and written on the UI thread.
     */
    private static final SparseArray<TMShape> sAreas = new SparseArray<>();

    private AlertArea() {
    }

    /**
     * Draws the area, replacing the one drawn before with the same id. The drawing waits until
     * the map is ready.
     *
     * @throws JSONException if the object has no id or wkt
     */
    public static void update(final CordovaActivity activity, JSONObject json) throws JSONException {
        // Areas may leave out their colours; they are drawn in the alert colour then.
        JSONObject shape = new JSONObject(json.toString());
        if (!shape.has("normal_color")) {
            shape.put("normal_color", ALERT_COLOR);
        }
        if (!shape.has("highlight_color")) {
            shape.put("highlight_color", ALERT_COLOR);
        }
        final ShapeResponseData data = new ShapeResponseData(shape);
        TMHandler.getInstance().postToUiThread(() -> {
            MapView mapView = activity.findViewById(R.id.mapview);
            mapView.getMapAsync(mapboxMap -> draw(mapboxMap, data));
        });
    }

    @UiThread
    private static void draw(MapboxMap mapboxMap, ShapeResponseData data) {
        TMShape area;
        try {
            area = new TMShapeFactory(mapboxMap, new WKTReader()).createShape(data);
        } catch (ParseException e) {
            new SolveLiaError.Builder(TAG, "Alert area " + data.getId() + " is invalid", e)
                    .addTags(ErrorTags.Annotations)
                    .build().send();
            return;
        }
        if (area == null) {
            TLog.w(TAG, "Alert area " + data.getId() + " is not a line or polygon");
            return;
        }

        TMShape previous = sAreas.get(data.getId());
        if (previous != null) {
            previous.removeFromMap();
        }
        area.addToMap();
        sAreas.put(data.getId(), area);
    }
}
