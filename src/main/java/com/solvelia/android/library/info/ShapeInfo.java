/*
 * Turns four optional comma-separated strings (display, highlight, snap and support) into lists of
 * upper-case entries, read either directly or from JSON keys of the same names through
 * JSONUtils.nullableGetString. Absent or empty strings become empty lists, so the getters never
 * return null.
 */
package com.solvelia.android.library.info;

import android.support.annotation.Nullable;

import com.solvelia.android.library.utils.JSONUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShapeInfo {

    public static final String ALL = "ALL";

    private final List<String> display;
    private final List<String> highlight;
    private final List<String> support;
    private final List<String> snap;
    
    /**
     * The parameter order is display, highlight, snap, support, which differs from the field
     * order; newShapeInfo passes them in this order.
     */
    public ShapeInfo(@Nullable String display,
                     @Nullable String highlight,
                     @Nullable String snap,
                     @Nullable String support) {
        this.display = splitOrEmptyList(display);
        this.highlight = splitOrEmptyList(highlight);
        this.support = splitOrEmptyList(support);
        this.snap = splitOrEmptyList(snap);
    }

    private List<String> splitOrEmptyList(String nullableCommaSeparatedStr) {
        if (nullableCommaSeparatedStr != null && !nullableCommaSeparatedStr.equals("")) {
            // Locale.US keeps the case mapping the same on every device locale. Entries are not
            // trimmed and trailing empties are dropped: "road, Rail,," becomes ["ROAD", " RAIL"].
            // The list is fixed-size, so set works but add and remove throw.
            return Arrays.asList(nullableCommaSeparatedStr.toUpperCase(Locale.US).split(","));
        } else {
            // Both null and "" give the shared immutable empty list.
            return Collections.emptyList();
        }
    }

    public static ShapeInfo newShapeInfo(JSONObject json) throws JSONException {
        return new ShapeInfo(JSONUtils.nullableGetString("display", json),
                JSONUtils.nullableGetString("highlight", json),
                JSONUtils.nullableGetString("snap", json),
                JSONUtils.nullableGetString("support", json));
    }

    public List<String> getDisplay() {
        return display;
    }

    public List<String> getHighlight() {
        return highlight;
    }

    public List<String> getSnap() {
        return snap;
    }

    public List<String> getSupport() {
        return support;
    }
}
