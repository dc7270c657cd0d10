/*
 * Loads a report's map icon through Glide into a target sized 37.33 by 40 dp scaled by screen
 * density, and turns the result into a Mapbox Icon. The constructor starts the load at once. A URL
 * is loaded with an override size and fitCenter, while a null URL loads the bundled default_pin
 * drawable. Loud pins add MakeReportLoudTransform, and in the default-pin case
 * CenterPinPointTransform as well. When the bitmap arrives, mIcon is replaced and the listener is
 * notified, so getIcon returns null until then.
 */
package com.solvelia.android.library.annotations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.solvelia.android.library.utils.TLog;

import solvelia.com.library.android.cordova.R;

public class ReportPin implements Iconable {

    /**
     * Sizes are in dp; at density 2.0 the target is (int)74.666664 = 74 by 80 pixels.
     */
    private static final float WIDTH_DP = 37.333332f;
    private static final float HEIGHT_DP = 40.0f;
    private static final String TAG = "ReportPin";

    private final Context mActivity;
    private final IconChangeListener mChangeListener;
    private final int mWidth;
    private final int mHeight;
    private Icon mIcon;
    private static final double HEIGHT_INCREASE_FACTOR = 1.96428571428571428571;
    private static Icon sDefaultIcon;

    /**
     * The target carries mWidth × mHeight, which Glide uses as the requested size when no override
     * is set, as in the default-pin branch.
     */
    CustomTarget<Bitmap> pinTarget;

    /**
     * Builds the default icon only on the first call and caches it in sDefaultIcon. Later calls
     * return that icon whatever width, height or isLoud they pass, and synchronized on the class
     * keeps two callers from building it at once.
     */
    private static synchronized Icon getDefaultIcon(Context context, int width, int height, boolean isLoud) {
        Icon defaultIcon;
        if (sDefaultIcon != null) {
            defaultIcon = sDefaultIcon;
        } else {
            final BitmapDrawable drawable =
                    (BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.default_pin);
            final Bitmap bitmap = drawable.getBitmap();
            final Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);

            sDefaultIcon = IconFactory.getInstance(context).fromBitmap(bitmapResized);
            defaultIcon = sDefaultIcon;
        }
        return defaultIcon;

    }

    public ReportPin(
            Activity activity,
            @Nullable IconChangeListener changeListener,
            @Nullable String url,
            boolean isLoud
    ) {
        if (url == null) {
            TLog.i(TAG, "Create " + (isLoud ? "loud" : "normal") + "report pin with null URL");
        } else {
            TLog.i(TAG, "Create " + (isLoud ? "loud" : "normal") + "report pin with URL: " + url);
        }

        mActivity = activity;
        mChangeListener = changeListener;

        float scale = activity.getResources().getDisplayMetrics().density;
        mWidth = (int)(WIDTH_DP * scale);
        mHeight = (int)(HEIGHT_DP * scale);

        pinTarget = new CustomTarget<Bitmap>(mWidth, mHeight) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                IconFactory iconFactory = IconFactory.getInstance(mActivity);
                mIcon = iconFactory.fromBitmap(resource);
                if (mChangeListener != null) {
                    mChangeListener.iconChanged(ReportPin.this);
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) { }
        };

        try {
            if (url != null) {
                // override plus fitCenter fits the image within mWidth × mHeight while keeping its
                // aspect ratio.
                RequestBuilder<Bitmap> reqBuild = Glide.with(activity).asBitmap().load(url).override(mWidth, mHeight).fitCenter();
                if (isLoud) {
                    reqBuild = reqBuild
                            .transform(new MakeReportLoudTransform(activity));
                }
                reqBuild.into(pinTarget);
            } else {
                RequestBuilder<Bitmap> reqBuild = Glide.with(activity).asBitmap().load(R.drawable.default_pin).fitCenter();
                if (isLoud) {
                    // One call with both, since each transform call replaces the one before.
                    reqBuild = reqBuild
                            .transform(new MakeReportLoudTransform(activity), new CenterPinPointTransform());
                }
                reqBuild.into(pinTarget);
            }
        } catch (Exception e) {
            // failures while loading the icon are ignored
        }

    }

    @Override
    public Icon getIcon() {
        return mIcon;
    }
}
