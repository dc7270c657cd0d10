/*
 * Tests the OfflineArea plugin as the web app calls it: each test runs actions through the
 * driver's exec and checks the last result, or the events sent on the callback registered when the
 * test instance is built. JUnit builds a new instance for each test, so every test gets its own
 * driver and callback. Downloads run while AppDriver.idle waits, so the event checks come after an
 * idle.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvelia.android.library.cordovaplugin.event.offline.DownloadProgress.OfflineState;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Offline areas as JS uses them: create (with its download progress), state, remove, their errors,
 * and the list of areas sent when the web app registers its event callback on a cold start.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineAreaTest {
    private final AppDriver app = new AppDriver();
    /**
     * Registered before any exec, so this callback receives every event the test's actions send.
     */
    private final AppDriver.Call events = app.events();

    private PluginResult create(long id) {
        // The region is a small box given by its north-east and south-west corners, with
        // ne.latitude -36.84 north of sw.latitude -36.86.
        String area = "{\"id\":" + id + ",\"region\":{\"ne\":{\"latitude\":-36.84,\"longitude\":174.77},"
                + "\"sw\":{\"latitude\":-36.86,\"longitude\":174.75}}}";
        return app.exec("OfflineArea", "Createarea", area).last();
    }

    private PluginResult state(String json) {
        return app.exec("OfflineArea", "Getstate", json).last();
    }

    /** The data of the OfflineArea events of that name sent on this callback (after its own NO_RESULT). */
    private static JSONArray sent(AppDriver.Call events, String name) throws Exception {
        JSONArray data = new JSONArray();
        // Each later message is parsed as a JSON object with target, name and data, and only those
        // matching both filters are kept, in the order they were sent.
        for (PluginResult result : events.results.subList(1, events.results.size())) {
            JSONObject event = new JSONObject(result.getMessage());
            if (event.getString("target").equals("OfflineArea") && event.getString("name").equals(name)) {
                data.put(event.get("data"));
            }
        }
        return data;
    }

    @Test
    public void createAreaDownloadsItToComplete() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), create(7).getStatus());
        AppDriver.idle(500);
        JSONArray progress = sent(events, "DownloadProgress");
        // More than one event means at least one progress step came before the final one.
        assertTrue(progress.length() > 1);
        JSONObject last = progress.getJSONObject(progress.length() - 1);
        assertEquals(7, last.getLong("id"));
        assertEquals(OfflineState.Complete.ordinal(), last.getInt("state"));
        assertTrue(last.getLong("expected") > 0);
        // A complete download has read every tile it expected, so completed equals expected.
        assertEquals(last.getLong("expected"), last.getLong("completed"));
    }

    @Test
    public void getStateAnswersTheStateOrAnError() throws Exception {
        create(7);
        AppDriver.idle(500);
        PluginResult state = state("{\"id\":7}");
        assertEquals(PluginResult.Status.OK.ordinal(), state.getStatus());
        // The state is answered as the enum ordinal in text form.
        assertEquals(String.valueOf(OfflineState.Complete.ordinal()), state.getMessage());
        // Area 9 was never created, so asking for its state fails.
        assertEquals(PluginResult.Status.ERROR.ordinal(), state("{\"id\":9}").getStatus());
    }

    @Test
    public void removeAreaDeletesIt() throws Exception {
        create(8);
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("OfflineArea", "Removearea", 8).last().getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), state("{\"id\":8}").getStatus());
        // Removing an area that is already gone fails, just as asking for its state does.
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("OfflineArea", "Removearea", 8).last().getStatus());
    }

    @Test
    public void brokenJsonAnswersTheJsonError() throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), state("{\"id\":").getStatus());
        // The JSON error, unlike an unknown area, is also reported as a crash report.
        boolean reported = false;
        for (File file : app.activity.getCacheDir().listFiles()) {
            // The |= keeps a match from any earlier file, so one matching report anywhere in the
            // cache is enough.
            reported |= file.getName().endsWith(".dalrevex4")
                    && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("OfflineArea.GetState");
        }
        assertTrue(reported);
    }

    @Test
    public void areasReadyListsTheAreasOnAColdStart() throws Exception {
        create(7);
        create(8);
        create(9);
        // Removing 9 leaves 7 and 8, which is why the expected list is [7,8].
        app.exec("OfflineArea", "Removearea", 9);
        app.controller.pause().stop().destroy();
        // A new activity starts before its page registers the event callback, as after a reboot.
        AppDriver.Call coldEvents = new AppDriver().events();
        AppDriver.idle(200);
        JSONArray ready = sent(coldEvents, "AreasReady");
        // One AreasReady event is expected, and its data is the array of remaining ids.
        assertEquals("[[7,8]]", ready.toString());
    }
}
