/*
 * Drives MainActivity's native views the way the web app would. Setup shows the map and activates
 * MainMap. Each test then either dispatches touches to the window's decor view or sends MainMap
 * and NetworkConnection plugin calls, and checks visibility, text, drawables, camera and the
 * events the app sends back. Events collect in one shared call, and names() reads and empties it,
 * so each check sees only what followed the previous read. The tests cover the buttons and
 * compass, the offline bar and risk banner, the badges and report button, and the signature
 * canvas.
 */
package com.solvelia.metservice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import solvelia.com.library.android.cordova.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private AppDriver app;
    /**
     * Results of app.events(); names() reads this list and then empties it.
     */
    private AppDriver.Call events;

    /** The map shown and the web view handing touches to it, as the web app leaves them. */
    @Before
    public void startWithTheMapShown() throws Exception {
        app = new AppDriver();
        events = app.events();
        // A legacy action, called with no result callback.
        app.call("displayMap", new JSONArray("[true]"), null);
        app.exec("MainMap", "Activate");
        // Drops the events sent during startup, so each test's first check sees only what its own
        // action sent.
        names(events);
    }

    /** "Target/Name[=data]" of each event sent since the last call, which are then forgotten. */
    static List<String> names(AppDriver.Call events) throws Exception {
        List<String> names = new ArrayList<>();
        for (PluginResult result : events.results) {
            // Only JSON messages are events; results of other message types are skipped.
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                JSONObject message = new JSONObject(result.getMessage());
                // For example "MainMap/StateChanged=Location", or just "MainMap/OpenFeed" when the
                // message has no data.
                names.add(message.getString("target") + "/" + message.getString("name")
                        + (message.has("data") ? "=" + message.get("data") : ""));
            }
        }
        // Clearing is what scopes each returned list to the events since the previous call.
        events.results.clear();
        return names;
    }

    /** Touches the window at (x, y) and goes on to each further point, then lifts the finger. */
    private void touch(float x, float y, float... more) {
        long now = SystemClock.uptimeMillis();
        View root = app.activity.getWindow().getDecorView();
        // Every event shares the down time "now", so the down, moves and up form one gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < more.length; i += 2) {
            // Each move is stamped 20 ms after the down; the remaining arguments are read as x, y
            // pairs, so an odd count would overrun the array.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, more[i], more[i + 1], 0));
        }
        // The finger lifts at the first point, not at the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets click handlers and posted work run before the caller reads events or view state.
        AppDriver.idle(100);
    }

    /** Taps the middle of the view and answers the events that follow. */
    private List<String> tap(View view) throws Exception {
        Rect area = new Rect();
        // The tap goes through the window at the view's on-screen centre, so whatever is drawn on
        // top at that point receives it.
        view.getGlobalVisibleRect(area);
        touch(area.exactCenterX(), area.exactCenterY());
        return names(events);
    }

    private List<String> tap(int id) throws Exception {
        return tap(view(id));
    }

    private View view(int id) {
        return app.activity.findViewById(id);
    }

    private static int resId(android.graphics.drawable.Drawable drawable) {
        // The resource id Robolectric recorded when the drawable was loaded, so drawables can be
        // compared by resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void eachButtonTapSendsItsEventAndTheCompassTurnsNorth() throws Exception {
        assertEquals(asList("MainMap/OpenFeed"), tap(R.id.feed_button));
        assertEquals(asList("MainMap/SidePanel"), tap(R.id.map_layers_button));
        assertEquals(asList("MainMap/OpenSettings"), tap(R.id.settings_button));
        // The first tap only switches the report state to Location; the second tap, in that state,
        // sends MakeReport.
        assertEquals(asList("MainMap/StateChanged=Location"), tap(R.id.make_report_button));
        assertEquals(asList("MainMap/MakeReport"), tap(R.id.make_report_button));
        app.exec("MainMap", "ShowSearch", new JSONObject("{\"width\":100,\"height\":60,\"bottom\":20}"));
        ViewGroup main = (ViewGroup) view(R.id.mainview);
        // The search view that ShowSearch adds is taken to be mainview's last child.
        assertEquals(asList("MainMap/Search"), tap(main.getChildAt(main.getChildCount() - 1)));
        // A pending count of 1 makes the offline report button visible so it can be tapped; a
        // count of 0 hides its layout.
        app.exec("MainMap", "SetPendingChangeCount", 1, new JSONObject());
        assertEquals(asList("MainMap/OpenOfflineReports"), tap(R.id.offline_report_button));
        AppDriver.fix(-41.29, 174.78);
        // Only the first event is checked; the camera is expected to move to the fix given just
        // before.
        assertEquals("MainMap/BackToLocation", tap(R.id.back_to_location_button).get(0));
        MapboxMap map = app.activity.getMapmanager().getMapBoxMap();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(asList(-41.29, 174.78), asList(camera.target.getLatitude(), camera.target.getLongitude()));

        View compass = view(R.id.compass_button);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().bearing(90).build()));
        AppDriver.idle(100);
        // With a bearing of 90 the compass is shown turned by 360 - 90 = 270 degrees.
        assertEquals(asList(View.VISIBLE, 270f), asList(compass.getVisibility(), compass.getRotation()));
        tap(compass);
        // Leaves time for the camera's turn back to north to finish before the bearing is read.
        AppDriver.idle(1000);
        assertEquals(0, map.getCameraPosition().bearing, 0.01);
        assertEquals(View.GONE, compass.getVisibility());
    }

    @Test
    public void offlineBarShowsTheSetupTextWhileTheServerIsUnavailableAndTheRiskBannerSizesItsSpace() throws Exception {
        // These texts are what the offline bar shows for the offline and maintenance states.
        app.exec("MainMap", "Setup", new JSONObject("{\"workingOffline\":\"No network\",\"serverMaintenance\":\"Back soon\"}"));
        View bar = view(R.id.offlinebar);
        TextView text = (TextView) view(R.id.offlinebar_text);
        assertEquals(View.GONE, bar.getVisibility());
        String change = "{\"state_name\":\"%s\",\"is_state_enabled\":%s}";
        app.exec("NetworkConnection", "ChangeState", new JSONObject(String.format(change, "offline", true)));
        AppDriver.idle(300);
        assertEquals(asList(View.VISIBLE, "No network"), asList(bar.getVisibility(), text.getText().toString()));
        // Offline is cleared before maintenance is set, so the text seen next comes from
        // maintenance alone.
        app.exec("NetworkConnection", "ChangeState", new JSONObject(String.format(change, "offline", false)));
        app.exec("NetworkConnection", "ChangeState", new JSONObject(String.format(change, "maintenance", true)));
        AppDriver.idle(300);
        assertEquals(asList(View.VISIBLE, "Back soon"), asList(bar.getVisibility(), text.getText().toString()));
        // AppState outlives the activity: leave the server available for the tests after this one.
        app.exec("NetworkConnection", "ChangeState", new JSONObject(String.format(change, "maintenance", false)));
        AppDriver.idle(300);
        // With neither state enabled, the bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());

        // The banner height is given in dp; the space's height and top margin are read in pixels.
        float density = app.activity.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams space = (RelativeLayout.LayoutParams) view(R.id.risk_banner_space).getLayoutParams();
        app.exec("MainMap", "UpdateRiskBanner", new JSONObject("{\"height\":40}"));
        // A 40 dp banner gives a height of 40 * density and a 15 dp top margin; at a density of 2
        // that is 80 and 30 pixels.
        assertEquals(asList((int) (40 * density), (int) (15 * density)), asList(space.height, space.topMargin));
        app.exec("MainMap", "UpdateRiskBanner", new JSONObject("{\"height\":0}"));
        // A height of 0 removes the top margin as well.
        assertEquals(asList(0, 0), asList(space.height, space.topMargin));
    }

    @Test
    public void badgesShowTheirCountsAndTheReportButtonItsState() throws Exception {
        TextView feed = (TextView) view(R.id.feed_count);
        app.exec("MainMap", "SetFeedCount", 4);
        assertEquals(asList(View.VISIBLE, "4"), asList(feed.getVisibility(), feed.getText().toString()));
        app.exec("MainMap", "SetFeedCount", 0);
        assertEquals(View.GONE, feed.getVisibility());
        // The count goes into the badge only; the button keeps its label.
        assertEquals("Feed", ((TextView) view(R.id.feed_button)).getText().toString());
        // A reset zeroes the count: the badge must not stay behind it.
        app.exec("MainMap", "SetFeedCount", 4);
        app.exec("MainMap", "Reset");
        AppDriver.idle(200);
        app.exec("MainMap", "SetFeedCount", 0);
        assertEquals(View.GONE, feed.getVisibility());

        TextView pending = (TextView) view(R.id.offline_report_count);
        app.exec("MainMap", "SetPendingChangeCount", 2, new JSONObject());
        assertEquals(asList(View.VISIBLE, "2"), asList(view(R.id.offline_report_layout).getVisibility(), pending.getText().toString()));
        // hasError swaps the number for the attention icon as the badge's background.
        app.exec("MainMap", "SetPendingChangeCount", 2, new JSONObject("{\"hasError\":true}"));
        assertEquals(asList("", R.drawable.ic_attention), asList(pending.getText().toString(), resId(pending.getBackground())));
        app.exec("MainMap", "SetPendingChangeCount", 2, new JSONObject("{\"hasError\":false}"));
        // Clearing the error brings the number back and drops the icon.
        assertEquals(asList("2", 0), asList(pending.getText().toString(), resId(pending.getBackground())));
        app.exec("MainMap", "SetPendingChangeCount", 0, new JSONObject());
        assertEquals(View.GONE, view(R.id.offline_report_layout).getVisibility());

        ImageButton report = (ImageButton) view(R.id.make_report_button);
        names(events);
        app.exec("MainMap", "SetReportBtnState", true);
        assertEquals(asList("MainMap/StateChanged=Location"), names(events));
        assertEquals(R.drawable.make_report_plus3x, resId(report.getDrawable()));
        // Sending the same state again sends no event.
        app.exec("MainMap", "SetReportBtnState", true);
        assertEquals(asList(), names(events));
        app.exec("MainMap", "SetReportBtnState", false);
        assertEquals(asList("MainMap/StateChanged=ViewOnly"), names(events));
        assertEquals(R.drawable.make_report3x, resId(report.getDrawable()));

        // A recreated activity (a rotation) shows the saved counts at once.
        app.exec("MainMap", "SetFeedCount", 3);
        app.exec("MainMap", "SetPendingChangeCount", 2, new JSONObject());
        // The old view references belong to the destroyed activity, so the views are looked up
        // again below.
        app.controller.recreate();
        AppDriver.idle(200);
        // The new activity gets its page-loaded step before its views are read.
        AppDriver.pageLoaded(app.controller.get());
        feed = app.controller.get().findViewById(R.id.feed_count);
        pending = app.controller.get().findViewById(R.id.offline_report_count);
        assertEquals(asList(View.VISIBLE, "3", "2"), asList(feed.getVisibility(), feed.getText().toString(), pending.getText().toString()));
    }

    @Test
    public void signatureCanvasDrawsAndGivesAPng() throws Exception {
        app.call("showSignatureCanvas", new JSONArray("[\"Sign here\"]"), null);
        TextView placeholder = (TextView) view(R.id.draw_placeholder);
        assertEquals(asList(View.VISIBLE, "Sign here"), asList(placeholder.getVisibility(), placeholder.getText().toString()));
        // The canvas is the draw view's parent; that parent is what gets raised, lowered and
        // removed.
        View canvas = (View) view(R.id.signature_draw_view).getParent();
        View webView = app.activity.getWebView();
        app.call("activateSignatureCanvas", new JSONArray(), null);
        // Activation raises the canvas above the web view, so touches reach it.
        assertTrue(canvas.getZ() > webView.getZ());
        // A drag over three points draws a stroke and hides the placeholder.
        touch(60, 120, 120, 200, 180, 220);
        assertEquals(View.INVISIBLE, placeholder.getVisibility());
        byte[] head = new byte[4];
        // The image call answers with a file path in its string message; its first four bytes are
        // read.
        try (FileInputStream in = new FileInputStream(app.call("getSignatureCanvasImage", new JSONArray(), null).last().getStrMessage())) {
            assertEquals(4, in.read(head));
        }
        // The file starts with the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        tap(R.id.clear_button);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // After a clear there is no image, so the message is null.
        assertNull(app.call("getSignatureCanvasImage", new JSONArray(), null).last().getStrMessage());
        touch(60, 120, 120, 200);
        app.call("deactivateSignatureCanvas", new JSONArray(), null);
        // Deactivating puts the canvas back below the web view.
        assertTrue(canvas.getZ() < webView.getZ());
        app.call("hideSignatureCanvas", new JSONArray(), null);
        // Hiding detaches the canvas from the layout.
        assertNull(canvas.getParent());
        // Hiding clears the drawing, so the next show starts empty, with its placeholder.
        app.call("showSignatureCanvas", new JSONArray("[\"Sign again\"]"), null);
        assertEquals(asList(View.VISIBLE, "Sign again"), asList(placeholder.getVisibility(), placeholder.getText().toString()));
        // The stroke drawn before hiding is gone, so there is no image.
        assertNull(app.call("getSignatureCanvasImage", new JSONArray(), null).last().getStrMessage());
    }
}
