/*
 * Holds the map style URLs for the street and satellite views and returns one for a given
 * MapStyleEnum. Each URL falls back to a Mapbox default style when it is null, including when the
 * JSON constructor finds no streetsURL or satelliteURL key.
 */
package com.solvelia.android.library.info;

import android.support.annotation.Nullable;

import com.solvelia.android.library.MapStyleEnum;
import com.solvelia.android.library.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MapInfo {

    public static final String DEFAULT_STREETS_STYLE = "mapbox://styles/mapbox/streets-v11";
    public static final String DEFAULT_SATELLITE_STYLE = "mapbox://styles/mapbox/satellite-v9";

    private final String streetsURL;
    private final String satelliteURL;

    public MapInfo(@Nullable String streetsURL, @Nullable String satelliteURL) {
        // Only null falls back to the default; an empty string is kept as given.
        this.streetsURL = defaultIfNull(streetsURL, DEFAULT_STREETS_STYLE);
        this.satelliteURL = defaultIfNull(satelliteURL, DEFAULT_SATELLITE_STYLE);
    }

    public MapInfo(JSONObject json) throws JSONException {
        this(JSONUtils.nullableGetString("streetsURL", json),
                JSONUtils.nullableGetString("satelliteURL", json));
    }

    private static String defaultIfNull(String str, String defaultStr) {
        return str != null ? str : defaultStr;
    }

    public String getStyleUrl(final MapStyleEnum mapStyleEnum) {
        // Every value other than STREETS, null included, gets the satellite URL.
        return mapStyleEnum == MapStyleEnum.STREETS ? streetsURL : satelliteURL;
    }
}
