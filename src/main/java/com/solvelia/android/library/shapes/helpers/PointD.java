package com.solvelia.android.library.shapes.helpers;

import android.graphics.PointF;

/**
 * A point in screen pixels (origin top-left of the map view, y down), kept in double precision.
 */
public class PointD {
    private final double x;
    private final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public PointD(PointF point) {
        this(point.x, point.y);
    }

    public PointF toPointF() {
        return new PointF((float) x, (float) y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
