/*
 * Holds one flag, whether the app is a safety app, and keeps a shared instance read lazily from
 * the cache entry "brandedApp", which stores JSON with a boolean safety_app. Unlike AppInfo, the
 * getter takes no lock, and this class neither writes the cache nor sets the instance except by
 * loading it.
 */
package com.solvelia.android.library.info;

import android.content.Context;
import android.support.annotation.Nullable;

import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandInfo {

    private static final String TAG = "BrandInfo";
    private static final String SAFETY_APP = "safety_app";
    private static final String BRAND_INFO_KEY = "brandedApp";

    private final boolean safetyApp;

    private static BrandInfo currentBrandInfo;

    public BrandInfo(boolean safetyApp) {
        this.safetyApp = safetyApp;
    }

    private BrandInfo(JSONObject brandInfo) throws JSONException {
        // Throws JSONException when safety_app is missing or not a boolean, which the getter turns
        // into a null result.
        this(brandInfo.getBoolean(SAFETY_APP));
    }

    @Nullable
    public static BrandInfo getCurrentBrandInfo(Context context) {
        if (currentBrandInfo != null) {
            return currentBrandInfo;
        } else {
            try {

                String currentBrandInfoJson = TMDataProvider.getCacheItem(context, BRAND_INFO_KEY);
                // A missing entry returns null and leaves the field null, so the cache is read
                // again on the next call.
                if (currentBrandInfoJson == null) return null;
                JSONObject jsonObject = new JSONObject(currentBrandInfoJson);
                currentBrandInfo = new BrandInfo(jsonObject);
                return currentBrandInfo;

            } catch (JSONException e) {
                // Malformed JSON is logged and null returned, again leaving the field unset.
                TLog.e(TAG, e);
                return null;
            }
        }
    }

    public boolean isSafetyApp() {
        return safetyApp;
    }
}
