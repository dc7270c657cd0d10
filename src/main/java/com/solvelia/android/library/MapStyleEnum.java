/*
 * Resolves each map style to a style URL. The current app's map info supplies the URL when app
 * info exists, and the built-in URL is used only when none is found.
 */
package com.solvelia.android.library;

import android.content.Context;

import com.solvelia.android.library.info.AppInfo;

public enum MapStyleEnum {
    STREETS("mapbox://styles/mapbox/streets-v11"), SATELLITE("mapbox://styles/mapbox/satellite-v9");

    private final String defaultMapUrl;

    MapStyleEnum(String defaultMapUrl) {
        this.defaultMapUrl = defaultMapUrl;
    }

    public String getUrl(Context context) {
        AppInfo appInfo = AppInfo.getCurrentAppInfo(context);
        return appInfo == null ? defaultMapUrl : appInfo.getMapInfo().getStyleUrl(this);
    }
}
