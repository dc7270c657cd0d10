/*
 * Shows one add-on page in a full-screen dialog with its own WebView and lets the app and the page
 * message each other. The constructor queues showWebPage on the UI thread. The page calls back
 * through InAppAddonAPI, registered as a JavaScript interface, and the app reaches the page
 * through sendAddonMessage, which loads a javascript: URL. closeDialog deregisters the browser
 * from InAppAddonManager by UUID, loads a blank page and dismisses the dialog once that page
 * finishes. The dialog and WebView fields are written only on the UI thread.
 */
package com.solvelia.android.library.inappaddon;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.solvelia.android.library.CordovaActivity;

import org.json.JSONObject;

/**
 * This will render the HTML to the screen in a full-screen dialog.
 * HTML need to provide by addon scripts
 */
@SuppressLint("SetJavaScriptEnabled")
public class InAppAddonBrowser {

    protected static final String LOG_TAG = "InAppBrowser";
    /**
     * The key under which InAppAddonManager registers this browser; it is also stamped into every
     * event the page sends.
     */
    public final int UUID;
    /**
     * Set by showWebPage and cleared only after closeDialog's blank page finishes loading.
     */
    private InAppAddonDialog dialog;
    /**
     * Null until showWebPage's runnable has run; goBack, canGoBack and sendAddonMessage's queued
     * work need it to be set.
     */
    private WebView inAppWebView;

    public InAppAddonBrowser(int UUID, final String url) {
        this.UUID = UUID;
        // The constructor only queues the view work. showWebPage queues it again, so the page
        // appears after both runnables have run on the UI thread.
        CordovaActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWebPage(url);
            }
        });
    }

    /**
     * Closes the dialog
     */
    public void closeDialog() {
        CordovaActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final WebView childView = inAppWebView;
                // Deregistering first means InAppAddonManager.sendAddonMessage returns false for
                // this UUID from here on, while the page is still being blanked.
                InAppAddonManager.deRegister(UUID);
                // Dismiss the dialog once the blank page has finished loading
                if (childView != null) {
                    // If showWebPage has not yet created a WebView, nothing is dismissed and only
                    // the deregistration takes effect.
                    childView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // The null check keeps a second onPageFinished, or a repeated close,
                            // from dismissing the dialog twice.
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });
                    childView.loadUrl("about:blank");
                }
            }
        });
    }

    /**
     * Checks to see if it is possible to go back one page in history, then does so.
     */
    public void goBack() {
        // Checks history again, so a call with nothing to go back to does nothing.
        if (this.inAppWebView.canGoBack()) {
            this.inAppWebView.goBack();
        }
    }

    /**
     * Can the web browser go back?
     *
     * @return boolean
     */
    public boolean canGoBack() {
        return this.inAppWebView.canGoBack();
    }

    /**
     * Has the user set the hardware back button to go back
     *
     * @return boolean
     */
    public boolean hardwareBack() {
        // Always true, so InAppAddonDialog's back key goes back in history whenever it can and
        // closes the dialog only at the first page.
        return true;
    }

    /**
     * Display a new browser with the specified URL.
     *
     * @param url the url to load.
     * @return always "".
     */
    public String showWebPage(final String url) {

        Runnable runnable = new Runnable() {

            private int dpToPixels(int dipValue) {
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                        CordovaActivity.getInstance().getResources().getDisplayMetrics()
                );
            }

            @Override
            @SuppressLint("NewApi")
            public void run() {
                // A dialog left from an earlier call is dismissed before a new one replaces it, so
                // one browser shows at most one dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }

                dialog = new InAppAddonDialog(CordovaActivity.getInstance(), android.R.style.Theme_NoTitleBar);
                dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                // The back-pointer lets the dialog's back key drive goBack, canGoBack and
                // closeDialog here.
                dialog.setInAppBroswer(InAppAddonBrowser.this);
                LinearLayout main = new LinearLayout(CordovaActivity.getInstance());
                main.setOrientation(LinearLayout.VERTICAL);
                inAppWebView = new WebView(CordovaActivity.getInstance());
                final InAppAddonAPI inAppAddon = new InAppAddonAPI(InAppAddonBrowser.this);
                // Each showWebPage call builds a fresh InAppAddonAPI tied to this browser and
                // exposes it to page script under this name.
                inAppWebView.addJavascriptInterface(inAppAddon, "SaferMeAddon");
                inAppWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                        .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                inAppWebView.setId(6);
                WebViewClient client = new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Only the add-on's own pages are loaded here, where they get the bridge.
                        return !url.startsWith(InAppAddonManager.ADDON_FOLDER);
                    }
                };
                inAppWebView.setWebViewClient(client);
                WebSettings settings = inAppWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setBuiltInZoomControls(false);
                settings.setPluginState(WebSettings.PluginState.ON);
                // CookieManager is shared by the whole app, so these calls clear cookies for every
                // WebView, not just this one.
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                // Pages loaded from file URLs may not read other local files
                inAppWebView.getSettings().setAllowFileAccessFromFileURLs(false);

                // setAcceptThirdPartyCookies exists from API 21 on, so older versions skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    CookieManager.getInstance().setAcceptThirdPartyCookies(inAppWebView, true);
                }

                // Load the page
                inAppWebView.loadUrl(url);
                inAppWebView.setId(6);
                inAppWebView.getSettings().setLoadWithOverviewMode(true);
                inAppWebView.getSettings().setUseWideViewPort(true);
                inAppWebView.requestFocus();
                inAppWebView.requestFocusFromTouch();


                RelativeLayout webViewLayout = new RelativeLayout(CordovaActivity.getInstance());
                webViewLayout.addView(inAppWebView);

                main.addView(webViewLayout);

                // Make the dialog fill the screen
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copies the window's current attributes so that only the width and height change.
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.setContentView(main);
                dialog.show();
                // The size is applied after show(), so the full-screen width and height replace
                // the size the window took when shown.
                dialog.getWindow().setAttributes(lp);
            }
        };

        CordovaActivity.getInstance().runOnUiThread(runnable);
        // Returns at once, because the dialog is built later on the UI thread.
        return "";
    }

    /**
     * Returns true as soon as the work is queued; delivery happens later on the UI thread, and its
     * outcome is not reported.
     */
    public boolean sendAddonMessage(final String action, final String callbackId, final JSONObject data) {
        CordovaActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, action "open", callback id "cb1" and data {"a":1} give
                // javascript:…handleAppMessage("open","cb1",{"a":1}); JSONObject.quote escapes
                // both strings.
                String url = "javascript:SaferMeJSLib.handleAppMessage(" + JSONObject.quote(action) + ","
                        + JSONObject.quote(callbackId) + ","
                        + ((data instanceof JSONObject) ? JSONObjectInstrumentation.toString(data)
                        : data.toString()) + ");";
                // A javascript: URL runs the script in the current page instead of navigating away
                // from it.
                inAppWebView.loadUrl(url);
            }
        });
        return true;
    }
}
