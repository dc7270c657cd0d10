package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The full-screen, transparent Cordova web view that lies over the native map. While inactive it
 * takes no touches, so they reach the map and the buttons below it.
 */
public class ThunderMapsWebView extends SystemWebView {
    /**
     * Starts active: the web app owns the screen until it hands touches to the map
     * (MainMap.Activate).
     */
    private boolean active = true;

    public ThunderMapsWebView(Context context) {
        super(context);
    }

    public ThunderMapsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returning false while inactive lets the parent offer the touch to the views below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return active && super.dispatchTouchEvent(event);
    }
}
