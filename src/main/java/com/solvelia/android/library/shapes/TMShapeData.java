/*
 * Immutable pair of a shape id and its WKT type name.
 */
package com.solvelia.android.library.shapes;

import java.util.Locale;

public class TMShapeData {
    private final int id;
    private final String wktType;

    public TMShapeData(int id, String type) {
        this.id = id;
        // Locale.US makes "polygon" become "POLYGON" on any device locale. A null type stays null.
        this.wktType = type == null ? null : type.toUpperCase(Locale.US);
    }

    public int getId() {
        return id;
    }

    public String getWktType() {
        return wktType;
    }
}
