package com.solvelia.android.library.shapes;

/**
 * Default appearance of shapes.
 */
public class TMShapeDefaults {

    /**
     * Fill colours as ARGB ints, and the opacity fills are drawn with.
     */
    public static class Fill {
        public static final int NORMAL_COLOR = 0xFF000000;
        public static final int HIGHLIGHT_COLOR = 0xFFFF0000;
        /**
         * Fills are drawn at this fraction of their colour's own alpha, so the map shows through.
         */
        public static final float OPACITY = 0.4f;

        /**
         * @return the colour with its alpha scaled by OPACITY, e.g. 0xFF112233 gives 0x66112233
         */
        public static int applyFillOpacity(int argb) {
            int alpha = Math.round((argb >>> 24) * OPACITY);
            return (alpha << 24) | (argb & 0x00FFFFFF);
        }
    }
}
