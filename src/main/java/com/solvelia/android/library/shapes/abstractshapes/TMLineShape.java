/*
 * Adds line colour and width setters to TMShape. The shape factory sets both colours from each
 * server shape.
 */
package com.solvelia.android.library.shapes.abstractshapes;

import android.support.annotation.ColorInt;

/**
 * A shape drawn with lines.
 */
public interface TMLineShape extends TMShape {
    void setNormalLineColor(@ColorInt int normalLineColor);

    void setHighlightLineColor(@ColorInt int highlightLineColor);

    void setLineWidth(float lineWidth);
}
