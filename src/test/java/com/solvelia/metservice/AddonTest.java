/*
 * Drives the in-app add-on under Robolectric through AppDriver. The app's side goes through the
 * InAppAddon plugin and the events call, and the page's side is played by calling the JavaScript
 * interface object directly. The test covers the web view's navigation limits, an event going out
 * and a message coming back, the error reply to bad input, and two ways of closing the dialog.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvelia.android.library.inappaddon.InAppAddonAPI;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddonTest {
    /**
     * getStatus returns an int, so results are compared with the enum's ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /** Launches the sample add-on and answers its web view. */
    private static WebView launch(AppDriver app) throws Exception {
        assertEquals(OK, app.exec("InAppAddon", "LaunchAddon", "sample.html").last().getStatus());
        // Runs the main looper so the dialog is actually shown before it is looked up.
        AppDriver.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(6);
        assertEquals("file:///android_asset/www/inappaddons/sample.html", shadowOf(page).getLastLoadedUrl());
        // Later pages finish loading, as in a real web view; the JS a page would run is played by the test.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        return page;
    }

    @Test
    public void anAddonSendsEventsGetsMessagesAndClosesOnBackOrFromThePage() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call events = app.events();
        // Opening the asset throws IOException if the sample page is not packaged, so that case
        // fails here rather than later.
        app.activity.getAssets().open("www/inappaddons/sample.html").close();
        WebView page = launch(app);
        InAppAddonAPI api = (InAppAddonAPI) shadowOf(page).getJavascriptInterface("SaferMeAddon");
        // The page reads no other local files, and only the add-on's pages load where the bridge is.
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // False lets the web view load the add-on's own page in place; true keeps any other URL
        // out of the dialog.
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/www/inappaddons/more.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/"));

        // sendEvent answers synchronously with a JSON reply whose error flag tells whether the
        // event was accepted.
        assertFalse(new JSONObject(api.sendEvent("{\"a\":1}")).getBoolean("error"));
        // The event reaches the app as the latest result on the events call, with target, name and
        // a data string.
        JSONObject event = new JSONObject(events.last().getMessage());
        assertEquals("InAppAddon/AddonEvent", event.getString("target") + "/" + event.getString("name"));
        JSONObject data = new JSONObject(event.getString("data"));
        assertEquals(1, data.getInt("a"));

        // The uuid the app attached to the event is sent back so the message is routed to this
        // add-on.
        JSONObject message = new JSONObject().put("uuid", data.getInt("uuid")).put("action", "greet")
                .put("callbackId", "c1").put("data", new JSONObject().put("text", "hi"));
        assertEquals(OK, app.exec("InAppAddon", "SendAddonMessage", message.toString()).last().getStatus());
        // Delivery loads a javascript: URL that calls the page's handler with action, callback id
        // and data as arguments.
        assertEquals("javascript:SaferMeJSLib.handleAppMessage(\"greet\",\"c1\",{\"text\":\"hi\"});",
                shadowOf(page).getLastLoadedUrl());

        // A bad event is answered with an error and leaves a crash report.
        assertTrue(new JSONObject(api.sendEvent("not json")).getBoolean("error"));
        assertTrue(CrashReportTest.reportsTagged("InAppAddonAPI").size() > 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both key events are needed, because a dialog acts on Back only on key-up after it has
        // tracked the matching key-down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(100);
        assertFalse(dialog.isShowing());

        WebView second = launch(app);
        // Calls close from a thread other than the main one, as a JavaScript interface method is
        // called. The dialog only closes after idle runs the looper.
        Thread javaBridge = new Thread(((InAppAddonAPI) shadowOf(second).getJavascriptInterface("SaferMeAddon"))::close);
        javaBridge.start();
        javaBridge.join();
        AppDriver.idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
