package com.solvelia.android.library.shapes.abstractshapes;

import android.support.annotation.ColorInt;

import com.solvelia.android.library.shapes.helpers.PointD;

/**
 * A shape with an inside, drawn with a fill colour.
 */
public interface TMFillableShape extends TMShape {
    void setNormalFillColor(@ColorInt int normalFillColor);

    void setHighlightFillColor(@ColorInt int highlightFillColor);

    /**
     * @param screenPoint a point in screen pixels
     * @return true if the point lies inside the shape
     */
    boolean containsPointOnScreen(PointD screenPoint);
}
