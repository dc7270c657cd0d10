package com.solvelia.android.library.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

import solvelia.com.library.android.cordova.R;

/**
 * Stacks the loud_marker drawable, scaled to the source width, above the source. The result is as
 * tall as the source plus the scaled marker.
 */
public class MakeReportLoudTransform extends BitmapTransformation {

    private final Context context;

    public MakeReportLoudTransform(Context context) {
        this.context = context;
    }

    @Override
    protected Bitmap transform(@NonNull final BitmapPool pool,
                               @NonNull final Bitmap toTransform,
                               final int outWidth,
                               final int outHeight) {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Setup destination bitmap
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        // Get the height of the loud marker, scaled to the width of the report marker
        // Confirm that if we were to show the loud portion of the marker that the final size would be greater than 1px
        BitmapDrawable drawable = (BitmapDrawable) context.getDrawable(R.drawable.loud_marker);
        Bitmap pinBitmap = drawable.getBitmap();
        // The marker's aspect ratio keeps its proportions when it is scaled to the source width. A
        // 100x50 marker on an 80 px wide source scales to 40 px tall.
        double ratio = (float) pinBitmap.getHeight() / (float) pinBitmap.getWidth();
        // If the scaled marker would be under 2 px tall, the source is returned unchanged.
        if ((int) ((float) width * ratio) < 2) {
            return toTransform;
        }

        Bitmap pinBitmapResized = Bitmap.createScaledBitmap(pinBitmap, width, (int) ((float) width * ratio), false);
        int pinHeight = pinBitmapResized.getHeight();
        height = height + pinHeight;
        Bitmap composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Draw loud annotation
        Canvas comboImage = new Canvas(composite);
        comboImage.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The marker is shifted down by 9 dp, which is 18 px at density 2. Its lower part
        // therefore extends into the area where the source is drawn next.
        RectF pinRect = new RectF(0, 9f * scale, pinBitmapResized.getWidth(), 9f * scale + pinBitmapResized.getHeight());
        comboImage.drawBitmap(pinBitmapResized, null, pinRect, null);

        // Draw original image - offset by height of the loud portion
        RectF rect = new RectF(0, pinHeight, toTransform.getWidth(), toTransform.getHeight() + pinHeight);
        // This is drawn after the marker, so the source covers the marker wherever the two
        // overlap.
        comboImage.drawBitmap(toTransform, null, rect, null);

        return composite;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {}
}
