/*
 * Full-screen dialog for an add-on browser. Its back key steps back through the page history and,
 * once none is left, closes through the browser.
 */
package com.solvelia.android.library.inappaddon;

import android.app.Dialog;
import android.content.Context;

public class InAppAddonDialog extends Dialog {
    Context context;
    InAppAddonBrowser inAppBrowser = null;

    public InAppAddonDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void setInAppBroswer(InAppAddonBrowser browser) {
        this.inAppBrowser = browser;
    }

    /**
     * Handle the back button
     */
    @Override
    public void onBackPressed () {
        // With no browser set, back just dismisses. With one, closing goes through closeDialog, so
        // the browser is also deregistered from InAppAddonManager.
        if (inAppBrowser == null) {
            this.dismiss();
        } else {
            if (inAppBrowser.hardwareBack() && inAppBrowser.canGoBack()) {
                inAppBrowser.goBack();
            } else {
                inAppBrowser.closeDialog();
            }
        }
    }
}
