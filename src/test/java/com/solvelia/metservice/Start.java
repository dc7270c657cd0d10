package com.solvelia.metservice;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: boots MainActivity under Robolectric and plays the JavaScript side. Each line of standard
 * input is one plugin call:
 *   ["Target","Action",arg...]       cordova.exec(..., "exec", [...])
 *   name [arg...]                    a legacy action, e.g. setCordovaCallback  or  setCacheItem ["k","v"]
 *   :fix LAT LON                     a location fix from the device
 *   :grant                           grants location permission
 *   :wait MS                         lets the app run for MS milliseconds
 * Every answer is printed as "#N STATUS message", N being the number of the line's call.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppDriver app = new AppDriver();
        System.out.println("MainActivity started; type plugin calls, one per line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int n = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith(":fix ")) {
                    String[] p = line.split("\\s+");
                    AppDriver.fix(Double.parseDouble(p[1]), Double.parseDouble(p[2]));
                } else if (line.equals(":grant")) {
                    app.grantLocation();
                } else if (line.startsWith(":wait ")) {
                    AppDriver.idle(Long.parseLong(line.substring(6).trim()));
                } else {
                    final int id = ++n;
                    boolean exec = line.startsWith("[");
                    int space = line.indexOf(' ');
                    String action = exec ? "exec" : space < 0 ? line : line.substring(0, space);
                    JSONArray args = new JSONArray(exec ? line : space < 0 ? "[]" : line.substring(space + 1));
                    app.call(action, args, result -> print(id, result));
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        AppDriver.idle(200);
    }

    private static void print(int id, PluginResult result) {
        String status = PluginResult.Status.values()[result.getStatus()].name();
        System.out.println("#" + id + " " + status + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }
}
