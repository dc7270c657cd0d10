package com.solvelia.android.library.utils;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * @return the value as a string, or null when the key is absent or JSON null
     */
    @Nullable
    public static String nullableGetString(String key, JSONObject json) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
