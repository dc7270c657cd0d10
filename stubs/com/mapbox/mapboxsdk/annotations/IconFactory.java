/** Stand-in for the map SDK's IconFactory: makes icons with ids of their own. */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {

    private static final String ICON_ID_PREFIX = "icon_";
    private static IconFactory instance;

    private int nextId;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public synchronized Icon fromBitmap(Bitmap bitmap) {
        return new Icon(ICON_ID_PREFIX + nextId++, bitmap);
    }

    /**
     * @return an icon with the given id
     */
    public static Icon recreate(String iconId, Bitmap bitmap) {
        return new Icon(iconId, bitmap);
    }
}
