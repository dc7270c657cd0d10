/*
 * Overlays a signature-drawing canvas on the activity's main layout and turns the drawing into a
 * PNG file. The canvas is inflated once in the constructor. show adds it with placeholder text,
 * activate and deactivate move it above or below the web view, and hide clears and removes it. The
 * draw view reports stroke start and end through the listener callbacks, which toggle the
 * placeholder. The lifecycle callbacks do nothing.
 */
package com.solvelia.android.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solvelia.android.library.views.SignatureDrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import solvelia.com.library.android.cordova.R;

public class SignatureCanvasManager implements SolveliaServiceManager, SignatureDrawView.DrawListener {
    private final ViewGroup canvasLayout;
    private final ViewGroup appLayout;
    private final TextView placeholderView;
    private final SignatureDrawView drawView;
    private final CordovaActivity activity;

    public SignatureCanvasManager(CordovaActivity activity) {
        this.activity = activity;

        this.appLayout = activity.findViewById(R.id.mainview);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it stays detached until show() adds it to the main layout.
        this.canvasLayout = (ViewGroup) inflater.inflate(R.layout.signature_canvas_fragment, null);
        drawView = canvasLayout.findViewById(R.id.signature_draw_view);
        // Passes 2 dp converted to pixels, e.g. 2 × 3.0 density = 6, with this class as the draw
        // listener.
        drawView.init((int) (2f * activity.getResources().getDisplayMetrics().density), this);
        placeholderView = canvasLayout.findViewById(R.id.draw_placeholder);

        Button clearButton = canvasLayout.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing also restores the placeholder, since the canvas is empty again.
                drawView.clear();
                placeholderView.setVisibility(View.VISIBLE);
            }
        });
    }


    public void show(final String placeholder) {
        // View changes are posted to the UI thread, so show, hide, activate and deactivate may be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placeholderView.setText(placeholder);
                appLayout.addView(canvasLayout);
            }
        });
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing before removal means the next show() starts with an empty canvas and
                // its placeholder.
                drawView.clear();
                placeholderView.setVisibility(View.VISIBLE);
                appLayout.removeView(canvasLayout);
            }
        });
    }

    public void activate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canvasLayout.bringToFront();
                // The raised elevation keeps the canvas drawn above its siblings, whatever their
                // child order.
                canvasLayout.setZ(100);
            }
        });
    }

    public void deactivate() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Z beats child order, so the raised Z from activate() is dropped as well.
                canvasLayout.setZ(0);
                activity.getWebView().bringToFront();
            }
        });
    }

    /**
     * Returns the absolute path of a new PNG in the cache directory, or null when the view gives
     * no bitmap or writing fails. PNG is lossless, so the quality value 90 has no effect.
     */
    public String getImage() {
        Bitmap image = drawView.getImage();
        String imagePath = null;
        if (image != null) {
            FileOutputStream fos;
            try {
                // createTempFile inserts a unique part between prefix and suffix, so repeated
                // calls do not overwrite earlier signatures.
                File temp = File.createTempFile("signature", ".png", activity.getCacheDir());
                fos = new FileOutputStream(temp);
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                imagePath = temp.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imagePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onLowMemory() {

    }
    @Override
    public void onDestroy() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void networkStateChanged() {

    }

    @Override
    public void locationChanged(Location location) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onDrawBegan() {
        placeholderView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDrawEnded() {
        // After a stroke the placeholder returns only if the canvas still has nothing drawn.
        placeholderView.setVisibility(drawView.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }
}
