package org.apache.cordova.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;

/**
 * The web view engine named in config.xml (preference "webview"): a system engine that builds a
 * ThunderMapsWebView.
 */
public class ThunderMapsWebViewEngine extends SystemWebViewEngine {

    public ThunderMapsWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new ThunderMapsWebView(context), preferences);
    }
}
