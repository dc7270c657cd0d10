/*
 * Checks that a failing plugin action and an uncaught exception on any thread each leave a crash
 * report carrying the signed-in user. The helper reads every report file the reporting client has
 * written, parses each as UTF-8 JSON and keeps those whose tag matches, so reports from other
 * causes are ignored.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrevex.dalrevex4android.DalrevexClient;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** The reports written so far with this tag. */
    static List<JSONObject> reportsTagged(String tag) throws Exception {
        // getReports lists every report written so far, so filtering by tag is what isolates one
        // cause.
        List<JSONObject> reports = new ArrayList<>();
        for (File file : DalrevexClient.getReports()) {
            JSONObject report = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            if (tag.equals(report.getString("tag"))) {
                reports.add(report);
            }
        }
        return reports;
    }

    @Test
    public void actionErrorsAndCrashesLeaveReportsNamingTheSignedInUser() throws Exception {
        AppDriver app = new AppDriver();
        // Signing in sets the user that later reports name, by identifier, full name and email.
        app.exec("Login", "SignIn", new JSONObject("{\"Identifier\":\"u-7\",\"FirstName\":\"Ana\",\"LastName\":\"Lee\","
                + "\"Email\":\"ana@example.org\",\"AuthToken\":\"t\",\"ClientID\":\"c\",\"TeamID\":null}"));
        // "not json" cannot be parsed as the addon message, so the action answers ERROR and writes
        // a report.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                app.exec("InAppAddon", "SendAddonMessage", "not json").last().getStatus());
        // The tag is the target and action joined by a dot, plus " Action".
        List<JSONObject> reports = reportsTagged("InAppAddon.SendAddonMessage Action");
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("[\"CordovaPlugin\",\"Action\",\"Event\"]", report.getJSONArray("tags").toString());
        assertEquals("u-7", report.getJSONObject("user").getString("identifier"));
        assertEquals("Ana Lee", report.getJSONObject("user").getString("fullName"));

        // The thread dies of an uncaught exception; the default handler runs on that thread before
        // it ends, so after join the report is already written.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        // anyMatch, since earlier uncaught exceptions may have left reports under the same tag.
        assertTrue(reportsTagged("UncaughtException").stream().anyMatch(crashReport ->
                crashReport.optString("stackTrace").contains("IllegalStateException: boom")
                        && "ana@example.org".equals(crashReport.optJSONObject("user").optString("email"))));
    }
}
