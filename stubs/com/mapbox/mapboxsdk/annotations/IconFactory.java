/** Stand-in for the map SDK's IconFactory: makes icons from bitmaps. */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {

    private static IconFactory instance;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    /**
     * Icons keep no id here, so the id is not used.
     */
    public static Icon recreate(String iconId, Bitmap bitmap) {
        return new Icon(bitmap);
    }
}
