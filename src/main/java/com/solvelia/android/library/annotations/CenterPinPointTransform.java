/*
 * Extends a Glide bitmap downward by copying the source, unscaled, into the top of a new ARGB_8888
 * bitmap of the same width and HEIGHT_INCREASE_FACTOR times its height, so the added area lies
 * entirely below the image.
 */
package com.solvelia.android.library.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

class CenterPinPointTransform extends BitmapTransformation {

    /**
     * Multiplier on the source height, truncated by the int cast: a 100-pixel-high input gives
     * (int)(100 × 1.9643) = 196 pixels.
     */
    private static final double HEIGHT_INCREASE_FACTOR = 1.96428571428571428571;

    @Override
    protected Bitmap transform(@NonNull final BitmapPool pool,
                               @NonNull final Bitmap toTransform,
                               final int outWidth,
                               final int outHeight) {
        Bitmap composite = Bitmap.createBitmap(toTransform.getWidth(), (int) (toTransform.getHeight() * HEIGHT_INCREASE_FACTOR), Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(composite);
        Paint p = new Paint();
        Rect rect = new Rect(0, 0, toTransform.getWidth(), toTransform.getHeight());
        // The same rect serves as source and destination, so the bitmap is copied pixel for pixel
        // at the origin and all the extra height stays below it.
        comboImage.drawBitmap(toTransform, rect, rect, p);

        return composite;
    }
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }
}
