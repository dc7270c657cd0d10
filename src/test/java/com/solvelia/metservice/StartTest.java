/*
 * Boots MainActivity through AppDriver and checks three plugin answers: OK for App Setup with
 * servers, ERROR for the same object once servers is removed, and INVALID_ACTION for an unknown
 * target.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityStartsAndThePluginAnswers() throws Exception {
        AppDriver app = new AppDriver();
        JSONObject setup = new JSONObject("{\"servers\":[\"http://127.0.0.1:8080\"],\"brand\":\"demo\",\"appId\":\"demo-app\"}");
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("App", "Setup", setup).last().getStatus());
        // The same object is sent again, so the missing servers list is the only difference from
        // the accepted call.
        setup.remove("servers");
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("App", "Setup", setup).last().getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.exec("Nowhere", "Nothing").last().getStatus());
    }
}
