package com.solvelia.android.library.info;

import android.content.Context;

import java.util.List;

/**
 * Answers which WKT shape types the current app info lets the map display, support, highlight and
 * snap to. The app info is read at each call, since app.setup can change it.
 */
public class ShapeInfoChecker {
    private final Context context;

    public ShapeInfoChecker(Context context) {
        this.context = context;
    }

    public boolean isShapeTypeDisplayable(String wktType) {
        ShapeInfo shapeInfo = getShapeInfo();
        return shapeInfo != null && matches(shapeInfo.getDisplay(), wktType);
    }

    public boolean isShapeTypeSupported(String wktType) {
        ShapeInfo shapeInfo = getShapeInfo();
        return shapeInfo != null && matches(shapeInfo.getSupport(), wktType);
    }

    public boolean isShapeTypeHighlightable(String wktType) {
        ShapeInfo shapeInfo = getShapeInfo();
        return shapeInfo != null && matches(shapeInfo.getHighlight(), wktType);
    }

    public boolean isShapeTypeSnappable(String wktType) {
        ShapeInfo shapeInfo = getShapeInfo();
        return shapeInfo != null && matches(shapeInfo.getSnap(), wktType);
    }

    private ShapeInfo getShapeInfo() {
        AppInfo appInfo = AppInfo.getCurrentAppInfo(context);
        return appInfo == null ? null : appInfo.getShapeInfo();
    }

    /**
     * A list holding ALL takes every type. Both the lists and the types asked about (from
     * TMShapeData) are upper case.
     */
    private static boolean matches(List<String> types, String wktType) {
        return types.contains(ShapeInfo.ALL) || types.contains(wktType);
    }
}
