/*
 * Bridge object that add-on page script calls. sendEvent stamps the page's JSON event with the
 * owning browser's UUID and forwards it as an AddonEvent; close asks the browser to close its
 * dialog.
 */
package com.solvelia.android.library.inappaddon;

import android.webkit.JavascriptInterface;

import com.solvelia.android.library.cordovaplugin.event.AddonEvent;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppAddonAPI {

    private static final String TAG = "InAppAddonAPI";

    private final InAppAddonBrowser inAppBrowser;

    public InAppAddonAPI(InAppAddonBrowser browser) {
        this.inAppBrowser = browser;
    }

    @JavascriptInterface
    public String sendEvent(String JSONevent) {
        String output;
        try {
            JSONObject eventData = new JSONObject(JSONevent);
            eventData.put("uuid", inAppBrowser.UUID);
            // Returns JSON text to the page: {"error": false } when send() returns true, and
            // {"error": true } when it returns false.
            output = "{\"error\": " + !new AddonEvent(eventData).send() + " }";
        } catch (JSONException ex) {
            TLog.e(new SolveLiaError.Builder(TAG, ex.getMessage(), ex).build());
            // Unparseable input, or a failed put, gives an error flag plus the exception message,
            // quoted as a JSON string so quotes and newlines in it stay valid.
            output = "{\"error\": true,\n" +
                    " \"message\": " + JSONObject.quote(ex.getLocalizedMessage()) + " }";
        }
        return output;

    }

    @JavascriptInterface
    public void close() {
        this.inAppBrowser.closeDialog();
    }
}
