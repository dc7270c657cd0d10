/*
 * Exercises the Cordova plugin bridge the way the web side does: "exec" calls carrying a target
 * and an action, legacy action names, and events pushed on a kept callback. JUnit makes a new
 * instance per test, so each test gets its own AppDriver and activity. The event helper scans
 * every result sent on the event callback and returns the last one with a given target and name,
 * also asserting that each such result keeps the callback open.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.solvelia.android.library.receivers.SolveLiaBroadcastReceiver;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The plugin bridge as the JS side uses it: exec actions, legacy actions and events. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * getStatus answers the Status ordinal as an int, so expected statuses are kept as ordinals.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * A default location and zoom; GetCenter answers this point until the map is set up.
     */
    private static final String SETUP = "{\"defaultLocation\":{\"latitude\":-36.85,\"longitude\":174.76},\"defaultZoom\":12}";

    private final AppDriver app = new AppDriver();

    /** The last event target/name sent on the event callback, or null. */
    private static JSONObject event(AppDriver.Call events, String target, String name) throws Exception {
        JSONObject found = null;
        for (PluginResult r : events.results) {
            // Only object messages are events; other results on the callback, such as the
            // registration answer, are skipped.
            if (r.getMessage().startsWith("{")) {
                JSONObject e = new JSONObject(r.getMessage());
                if (target.equals(e.getString("target")) && name.equals(e.getString("name"))) {
                    // An event sent without keepCallback would close the JS callback and lose
                    // every later event.
                    assertTrue(r.getKeepCallback());
                    found = e;
                }
            }
        }
        return found;
    }

    /**
     * Legacy calls send the action name itself rather than "exec", with the arguments as a JSON
     * array.
     */
    private AppDriver.Call legacy(String action, Object... args) {
        return app.call(action, new JSONArray(java.util.Arrays.asList(args)), null);
    }

    @Test
    public void eventsReachJsOnTheKeptCallbackAndTheNetworkReceiverIsRegisteredOnce() throws Exception {
        AppDriver.Call events = app.events();
        // The registration answers NO_RESULT with keepCallback, so the JS callback stays open for
        // events and nothing is delivered yet.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), events.results.get(0).getStatus());
        assertTrue(events.results.get(0).getKeepCallback());
        // Clicking the settings button must come through as a MainMap OpenSettings event.
        app.activity.findViewById(R.id.settings_button).performClick();
        assertNotNull(event(events, "MainMap", "OpenSettings"));

        // Registering a second time must not add a second network receiver.
        app.events();
        int receivers = 0;
        // Counts receivers of the library's class whose filter listens for connectivity changes;
        // one registration of each is expected despite two calls above.
        for (ShadowApplication.Wrapper w : shadowOf(app.activity.getApplication()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof SolveLiaBroadcastReceiver
                    && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }

    @Test
    public void locationSetupSendsThePermissionStateAndWithPermissionALocation() throws Exception {
        AppDriver.Call events = app.events();
        // No permission is granted in this class at start, so setup reports PermissionChange false
        // and sends no Update.
        assertEquals(OK, app.exec("Location", "Setup", new JSONObject(SETUP)).last().getStatus());
        assertEquals(false, event(events, "Location", "PermissionChange").get("data"));
        assertNull(event(events, "Location", "Update"));

        // The grant answers the activity's pending permission request, and the fix gives the
        // location service a position to report.
        app.grantLocation();
        AppDriver.fix(-36.8, 174.7);
        // Cleared so the lookups below find only events sent by the second setup.
        events.results.clear();
        assertEquals(OK, app.exec("Location", "Setup", new JSONObject(SETUP)).last().getStatus());
        // The Update event arrives after the setup answer, so the looper is run longer before
        // reading it.
        AppDriver.idle(500);
        assertEquals(true, event(events, "Location", "PermissionChange").get("data"));
        assertEquals(-36.8, event(events, "Location", "Update").getJSONObject("data").getDouble("latitude"), 1e-9);
    }

    @Test
    public void changeStateAnswersAndSendsTheChangeAndRefusesAnUnknownState() throws Exception {
        AppDriver.Call events = app.events();
        JSONObject offline = new JSONObject("{\"state_name\":\"offline\",\"is_state_enabled\":true}");
        assertEquals(OK, app.exec("NetworkConnection", "ChangeState", offline).last().getStatus());
        assertEquals(offline.toString(), event(events, "NetworkConnection", "OnStateChange").getJSONObject("data").toString());
        // put changes the same object, so this call carries an unknown state name, which the
        // plugin answers with ERROR.
        offline.put("state_name", "nonsense");
        assertEquals(ERROR, app.exec("NetworkConnection", "ChangeState", offline).last().getStatus());
        // AppState is one per process: leave it online for the tests that follow.
        app.exec("NetworkConnection", "ChangeState", offline.put("state_name", "offline").put("is_state_enabled", false));
    }

    @Test
    public void cacheItemsRoundTripThroughTheLegacyActions() {
        String value = "{\"safety_app\":true}";
        assertEquals(OK, legacy("setCacheItem", "brandedApp", value).last().getStatus());
        // The value comes back as the string that was stored, not parsed JSON.
        assertEquals(value, legacy("getCacheItem", "brandedApp").last().getStrMessage());
        assertEquals(OK, legacy("removeCacheItem", "brandedApp").last().getStatus());
        // Once removed, getCacheItem answers with a null message.
        assertNull(legacy("getCacheItem", "brandedApp").last().getStrMessage());
    }

    @Test
    public void getCenterAnswersTheDefaultLocationBeforeTheMapIsSetUp() throws Exception {
        app.exec("Location", "Setup", new JSONObject(SETUP));
        JSONObject center = new JSONObject(app.exec("MainMap", "GetCenter").last().getMessage());
        assertEquals(-36.85, center.getDouble("latitude"), 1e-9);
        assertEquals(174.76, center.getDouble("longitude"), 1e-9);
    }

    @Test
    public void badArgumentsAndUnknownLegacyNamesAreRefused() {
        // Addmarker wants an array of reports; a plain string is answered with ERROR rather than
        // thrown.
        assertEquals(ERROR, app.exec("MainMap", "Addmarker", "not an array").last().getStatus());
        // The plugin does not handle this name, so AppDriver answers INVALID_ACTION as Cordova's
        // plugin manager would.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), legacy("noSuchAction").last().getStatus());
    }
}
