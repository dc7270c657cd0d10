/*
 * Keeps a set of map shapes fetched around the map centre and highlights the one nearest that
 * centre. Each onMapChanged refreshes the highlight at once. After a 200 ms debounce on a Timer
 * thread, it cancels the previous request and sends a new one from the UI thread. The response is
 * turned into shapes by the factory and merged into the set. Highlighting then picks the
 * highlightable shape whose outline contains the centre, or that lies within the snap distance of
 * it. For snappable non-fillable shapes it places a red dot at the nearest point, which
 * getSnapPosition reports.
 */
package com.solvelia.android.library.shapes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.cordovaplugin.event.InvalidateLocationSearch;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.ShapeInfo;
import com.solvelia.android.library.info.ShapeInfoChecker;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.RequestCanceller;
import com.solvelia.android.library.net.requestdata.ShapeResponseData;
import com.solvelia.android.library.net.requests.ShapesByLocationRequest;
import com.solvelia.android.library.shapes.abstractshapes.TMFillableShape;
import com.solvelia.android.library.shapes.abstractshapes.TMShape;
import com.solvelia.android.library.shapes.helpers.GeometricMathUtils;
import com.solvelia.android.library.shapes.helpers.PointD;
import com.solvelia.android.library.utils.TLog;
import com.solvelia.android.library.utils.UIThreadExecutor;
import com.solvelia.android.library.views.MakeReportButton;
import com.vividsolutions.jts.io.ParseException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ShapeManager {

    private static final String TAG = "ShapeManager";
    private static final int SHAPE_SNAP_DP = 30;
    private static final int DOT_RADIUS_PIXELS = 10;
    private static final int MIN_ZOOM_HIGHLIGHT_LEVEL = 10;
    private static final int SHAPE_SEARCH_RADIUS = 30;
    /**
     * 7 * 24 * 60 * 60000 = 604 800 000 ms. This is computed in int and still fits below the int
     * limit.
     */
    private static final long ONE_WEEK_TIME = 7 * 24 * 60 * 60000; // in ms
    private static final int SHAPE_DOWNLOAD_DELAY_MS = 200;
    /**
     * The next response clears the set before merging once the set holds more than this many
     * shapes.
     */
    private static final int MAX_SHAPES = 100;

    private final HighlightValidator highlightValidator = new HighlightValidator();
    private final TMShapeFactory shapeFactory;

    private final MapboxMap mapboxMap;
    private final MapView mapView;
    private final CordovaActivity activity;
    private final ShapeInfoChecker shapeInfoChecker;
    private final RequestQueue queue;

    private Set<TMShape> shapes;
    /**
     * The shape chosen by the last full highlighting pass, or null when none qualified.
     * getSnapPosition and getHighlightedShapeData read it.
     */
    private @Nullable TMShape highlightedShape;

    private @Nullable MarkerOptions dotMarkerOptions; // Lazy loaded
    /**
     * Exists only while a snappable, non-fillable shape is highlighted. The snap position is read
     * from it.
     */
    private @Nullable Marker dotMarker;

    private Timer shapeDownloadTimer;
    private TimerTask shapeDownloadTimerTask;
    private RequestCanceller shapesRequestCanceller;

    /**
     * mapBoxMap and mapView must be non-null. Because shapes is still null at this point,
     * clearShapes only creates the empty set: nothing is removed and no event is sent.
     */
    public ShapeManager(MapboxMap mapBoxMap, MapView mapView, CordovaActivity activity, TMShapeFactory shapeFactory, RequestQueue queue) {
        this.activity = activity;
        this.shapeFactory = shapeFactory;

        if (mapBoxMap == null || mapView == null) {
            throw new NullPointerException("mapboxMap and mapView should not be null");
        }

        this.mapboxMap = mapBoxMap;
        this.mapView = mapView;

        shapeInfoChecker = new ShapeInfoChecker(activity);
        this.queue = queue;


        clearShapes();
    }

    /**
     * Membership relies on TMShape equality, so a shape equal to one already held is dropped and
     * not added to the map twice. A non-displayable shape is still kept in the set so it can be
     * found for highlighting and shown only while highlighted.
     */
    private void addShape(TMShape shape) {
        String type = shape.getShapeData().getWktType();
        if (!shapes.contains(shape)) {
            if (shapeInfoChecker.isShapeTypeDisplayable(type)) {
                shape.addToMap();
            }
            shapes.add(shape);
        }
    }

    /**
     * If all shape types are not supported on the first call, no timer is created and nothing is
     * scheduled; the next call checks again. Once the timer exists, only the pending task is
     * replaced.
     */
    public void onMapChanged() {
        updateShapeHighlighting();

        if (shapeDownloadTimer == null) {
            if (shapeInfoChecker.isShapeTypeSupported(ShapeInfo.ALL)) {
                shapeDownloadTimer = new Timer();
            } else {
                return;
            }
        } else {
            // Cancelling the pending task turns a burst of changes into one download for the final
            // camera position. Example: changes at 0, 150 and 300 ms give a single download at
            // about 500 ms.
            shapeDownloadTimerTask.cancel();
        }

        shapeDownloadTimerTask = new TimerTask() {
            @Override
            public void run() {
                downloadShapesNearCursor();
            }
        };
        shapeDownloadTimer.schedule(shapeDownloadTimerTask, SHAPE_DOWNLOAD_DELAY_MS);
    }

    /**
     * Runs on the Timer thread and cancels the previous request if it is still live. The
     * projection and map view are then read on the UI thread.
     */
    private void downloadShapesNearCursor() {
        // Potential improvement... only do a request if the camera has moved enough from previous position
        if (shapesRequestCanceller != null) {
            if (!shapesRequestCanceller.isCancelled()) {
                shapesRequestCanceller.cancel();
            }
        }
        UIThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatLng cursorLatLng = mapboxMap.getProjection().fromScreenLocation(getMapCenter().toPointF());
                RequestCanceller requestCanceller = new RequestCanceller();
                try {
                    // WKT lists longitude before latitude, and Locale.US keeps a dot as the
                    // decimal separator. Example: latitude 48.85, longitude 2.35 gives
                    // POINT(2.350000 48.850000).
                    Request<JSONArray> shapeRequest = new ShapesByLocationRequest(String.format(
                            Locale.US, "POINT(%f %f)",
                            cursorLatLng.getLongitude(), cursorLatLng.getLatitude()),
                            SHAPE_SEARCH_RADIUS, 0, 2, new Response.Listener<Collection<ShapeResponseData>>() {
                        @Override
                        public void onResponse(Collection<ShapeResponseData> response) {
                            onShapesRequestLoad(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TLog.d(TAG, "Error " + error);
                        }
                    }, activity, queue);
                    // The new canceller replaces shapesRequestCanceller only after queue.add, so
                    // an exception while building keeps the previous handle.
                    requestCanceller.setRequest(shapeRequest);

                    // Prevent cached responses older than 1 week.
                    Cache.Entry entry = queue.getCache().get(shapeRequest.getUrl());
                    // An entry dated more than a week before now is removed so the request goes to
                    // the network instead of reusing it.
                    if (entry != null && entry.serverDate < (System.currentTimeMillis() - ONE_WEEK_TIME)) {
                        queue.getCache().remove(shapeRequest.getUrl());
                    }
                    queue.add(shapeRequest);
                    shapesRequestCanceller = requestCanceller;
                } catch (AuthFailureError e) {
                    // Build failures are reported only for logged-in users. For others the
                    // download is simply skipped.
                    if (UserInfo.isLoggedIn(activity)) {
                        new SolveLiaError.Builder()
                                .setMessage("Error shapes")
                                .setTag(TAG)
                                .setThrowable(e)
                                .build()
                                .send();
                    }
                }
            }
        });
    }

    /**
     * The size check comes before the merge, so clearing only happens when the set already
     * exceeded 100, and it can exceed 100 again afterwards. Example: 101 held shapes are all
     * removed, then the response's shapes fill the empty set.
     */
    private void onShapesRequestLoad(Collection<ShapeResponseData> response) {
        if (shapes.size() > MAX_SHAPES) {
            clearShapes();
        }
        for (ShapeResponseData data : response) {
            try {
                // TODO: Should do this in a worker thread.
                TMShape shape = shapeFactory.createShape(data);
                // Null results and entries that fail to parse are skipped, and the rest still
                // load.
                if (shape != null) {
                    // TODO: Given that it can take some time to create a shape and that it may not be displayed,
                    // I wonder if we should only create a shape once it needs to be displayed.
                    addShape(shape);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        updateShapeHighlighting();
        try {
            (new InvalidateLocationSearch(activity)).send();
        } catch (JSONException e) {
            new SolveLiaError.Builder(TAG, "Event error", e).build().send();
            e.printStackTrace();
        }
    }

    /**
     * Removes each held shape from the map and sends the invalidate event only if a set existed,
     * then starts an empty set.
     */
    private void clearShapes() {
        if (shapes != null) {
            for (TMShape shape : shapes) {
                shape.removeFromMap();
            }
            try {
                (new InvalidateLocationSearch(activity)).send();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        shapes = new HashSet<>();
    }

    /**
     * Posted to the UI thread because it is reached from the Timer path and from network
     * callbacks, and the work changes map annotations.
     */
    private void updateShapeHighlighting() {
        TMHandler.getInstance().postToUiThread(new Runnable() {
            @Override
            public void run() {
                doUpdateShapeHighlighting();
            }
        });
    }

    /**
     * Without highlight settings in the app config, it returns and leaves current highlights as
     * they are. When couldHighlightShapes fails, every shape is unhighlighted and the dot removed.
     */
    private void doUpdateShapeHighlighting() {
        AppInfo appInfo = AppInfo.getCurrentAppInfo(activity);
        if (appInfo == null || appInfo.getShapeInfo() == null || appInfo.getShapeInfo().getHighlight().isEmpty()) {
            return;
        }

        if (!couldHighlightShapes()) {
            removeSnapDotIfOnMap();
            for (TMShape shape : shapes) {
                unhighlightShape(shape);
            }
            return;
        }

        // highlightedShape is overwritten here and becomes null when no valid shape is inside or
        // close enough.
        ClosestShapeResult closestShapeResult = getClosestShapeResult(highlightValidator);
        double minPixelDist = closestShapeResult.minDistance;

        highlightedShape = closestShapeResult.shape;

        // Highlight the closest shape or stop highlighting the shape
        for (TMShape shape : shapes) {
            boolean isHighlightable = shapeInfoChecker.isShapeTypeHighlightable(shape.getShapeData().getWktType());
            // The snap check repeats the one made during the search. A fillable hit has distance
            // 0, which always passes. Unhighlighting every other shape also removes
            // non-displayable ones from the map.
            if (shape == highlightedShape && isHighlightable) {
                if (isDistanceShortEnoughToSnap(minPixelDist)) {
                    highlightShape(shape);
                }
            } else {
                unhighlightShape(shape);
            }
        }

        // No dot without a shape, for non-snappable types, or for fillable shapes. Otherwise the
        // dot follows the nearest point.
        if (highlightedShape == null) {
            removeSnapDotIfOnMap();
        } else {
            // Add or remove snap dot if the shape is set to be snappable
            boolean isSnappable = shapeInfoChecker.isShapeTypeSnappable(highlightedShape.getShapeData().getWktType());
            if (!isSnappable) {
                removeSnapDotIfOnMap();
            } else if (highlightedShape instanceof TMFillableShape) {
                // No snap dot for fillable shapes.
                removeSnapDotIfOnMap();
            } else {
                // Show dot and add marker if isn't fillable.
                updateSnapDot();
            }
        }
    }

    /**
     * Non-displayable types appear only while highlighted: they are added here and removed again
     * in unhighlightShape.
     */
    private void highlightShape(TMShape shape) {
        // Once highlighted, the shape might still be invisible if it doesn't want to be displayed
        shape.setHighlighted(true);
        if (!shapeInfoChecker.isShapeTypeDisplayable(shape.getShapeData().getWktType())) {
            shape.addToMap();
        }
    }

    private void unhighlightShape(TMShape shape) {
        // Even if a shape is not highlighted it still might visible.
        if (!shapeInfoChecker.isShapeTypeDisplayable(shape.getShapeData().getWktType())) {
            shape.removeFromMap();
        }
        shape.setHighlighted(false);
    }

    /**
     * -1 is the no-distance value from getClosestShapeResult and never snaps. Example at density
     * 2.0: 50 px is 25 dp and snaps, while 70 px is 35 dp and does not, so the cut-off is 60 px.
     * It uses the system display metrics.
     */
    private boolean isDistanceShortEnoughToSnap(double distance) {
        if (distance != -1) {
            // Compare the distance in dp against the snap threshold
            float density = Resources.getSystem().getDisplayMetrics().density;
            return distance / density < SHAPE_SNAP_DP;
        }
        return false;
    }

    /**
     * Needs at least one shape, the report button in Location state, and a camera zoom of at least
     * 10.
     */
    private boolean couldHighlightShapes() {
        return !shapes.isEmpty() && getMainMapButtonState() == MakeReportButton.STATE.Location
                && mapboxMap.getCameraPosition().zoom >= MIN_ZOOM_HIGHLIGHT_LEVEL;
    }

    /**
     * A fillable shape containing the screen centre wins at once with distance 0 and ends the
     * scan, so the first such shape in HashSet order is taken. Other shapes count only if their
     * type is snappable and their nearest screen point is within snap distance; the smallest pixel
     * distance wins. If nothing qualifies, it returns -1 and null.
     */
    private ClosestShapeResult getClosestShapeResult(ClosestShapeValidator closestShapeValidator) {
        TMShape closestShape = null;
        double minPixelDist = -1;
        PointD center = this.getMapCenter();
        for (TMShape shape : shapes) {
            if (!closestShapeValidator.isValid(shape)) {
                continue;
            }

            if (shape instanceof TMFillableShape) {
                TMFillableShape fillableShape = (TMFillableShape) shape;
                if (fillableShape.containsPointOnScreen(center)) {
                    minPixelDist = 0;
                    closestShape = shape;
                    break;
                }
            } else if (shapeInfoChecker.isShapeTypeSnappable(shape.getShapeData().getWktType())) {
                PointD closestPoint = shape.closestScreenPointToTarget(center);
                double pixelDist = GeometricMathUtils.distanceBetween(closestPoint, center);

                if (isDistanceShortEnoughToSnap(pixelDist)) {
                    // Do not confused "pixel" with "dp", "px" or "sp".
                    // 1dp = 1px on 160 dpi screen
                    if (pixelDist < minPixelDist || minPixelDist == -1) {
                        minPixelDist = pixelDist;
                        closestShape = shape;
                    }
                }
            }
        }
        return new ClosestShapeResult(minPixelDist, closestShape);
    }

    /**
     * Centre in the parent's coordinates. Integer halves mean a width of 1081 with left 0 gives x
     * = 540.
     */
    private PointD getMapCenter() {
        return new PointD(mapView.getLeft() + mapView.getWidth()/2,
                mapView.getTop() + mapView.getHeight()/2);
    }

    private MakeReportButton.STATE getMainMapButtonState() {
        return activity.getViewManager().getMakeReportButton().getCurrentState();
    }

    private void removeSnapDotIfOnMap() {
        if (dotMarker != null) {
            mapboxMap.removeAnnotation(dotMarker);
            dotMarker = null;
        }
    }

    /**
     * Built once: a 20 by 20 bitmap with an opaque red circle of radius 10 at its centre. The same
     * MarkerOptions object is reused, and its position is overwritten whenever a new dot is
     * created.
     */
    private MarkerOptions getDotMarkerOptions() {
        if (dotMarkerOptions == null) {
            // TODO: Pick an image suitable for this. Or shape.
            final Bitmap bmp = Bitmap.createBitmap(DOT_RADIUS_PIXELS * 2, DOT_RADIUS_PIXELS * 2, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            final Paint paint = new Paint();
            paint.setColor(0xffff0000);
            canvas.drawCircle(DOT_RADIUS_PIXELS, DOT_RADIUS_PIXELS, DOT_RADIUS_PIXELS, paint);
            dotMarkerOptions = new MarkerOptions().icon(IconFactory.recreate("snap-dot", bmp));
        }
        return dotMarkerOptions;
    }

    /**
     * Puts the dot on the highlighted shape's nearest geographic point to the map centre. The
     * marker is created on first use and moved after that.
     */
    private void updateSnapDot() {
        if (highlightedShape == null) {
            removeSnapDotIfOnMap();
            return;
        }

        LatLng cursorLatLng = mapboxMap.getProjection().fromScreenLocation(getMapCenter().toPointF());
        LatLng closestShapePoint = highlightedShape.closestLatLngToTarget(cursorLatLng);

        if (dotMarker == null) {
            MarkerOptions markerOptions = getDotMarkerOptions().position(closestShapePoint);
            dotMarker = mapboxMap.addMarker(markerOptions);
        } else {
            dotMarker.setPosition(closestShapePoint);
        }
    }

    /**
     * Non-null only for a snappable highlighted shape with a dot. Fillable shapes get no dot, so
     * they give null.
     */
    @Nullable
    public LatLng getSnapPosition() {
        if (highlightedShape != null) {
            String wktType = highlightedShape.getShapeData().getWktType();
            if (shapeInfoChecker.isShapeTypeSnappable(wktType) && dotMarker != null) {
                return dotMarker.getPosition();
            }
        }
        return null;
    }

    @Nullable
    public TMShapeData getHighlightedShapeData() {
        return highlightedShape == null ? null : highlightedShape.getShapeData();
    }

    private interface ClosestShapeValidator {
        boolean isValid(TMShape shape);
    }

    private class HighlightValidator implements ClosestShapeValidator {
        @Override
        public boolean isValid(TMShape shape) {
            return shapeInfoChecker.isShapeTypeHighlightable(shape.getShapeData().getWktType());
        }
    }

    /**
     * minDistance is in screen pixels: 0 for a fillable shape containing the centre, and -1 when
     * shape is null.
     */
    private class ClosestShapeResult {
        private final double minDistance;
        private final TMShape shape;
        private ClosestShapeResult(double minDistance, TMShape shape) {
            this.minDistance = minDistance;
            this.shape = shape;
        }
    }
}
