/**
 * Stand-in for the crash-reporting client: each report (an error sent, or an uncaught exception
 * once crash reporting is on) is written as a JSON file "<time>-<n>.dalrevex4" in the app's cache
 * folder, with keys tag, message, stackTrace, tags, customData and, once set, user {identifier,
 * firstName, fullName, email}. Nothing is uploaded. It logs through android.util.Log, as TLog.e
 * reports back here.
 */
package com.dalrevex.dalrevex4android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dalrevex.dalrevex4android.messages.shared.DalrevexUserInfo;
import com.dalrevex.dalrevex4android.utils.DalrevexFileFilter;
import com.dalrevex.dalrevex4android.utils.DalrevexUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DalrevexClient {
    private static final String TAG = "DalrevexClient";
    private static final String CRASH_TAG = "UncaughtException";

    private static final AtomicInteger reportCount = new AtomicInteger();
    private static volatile Context context;
    private static volatile DalrevexUserInfo user;
    private static boolean crashReportingEnabled;

    private DalrevexClient() {
    }

    public static void init(Application application) {
        context = application;
    }

    /**
     * Records every uncaught exception, then passes it on to the handler that was there before (or
     * prints it, as the JVM does without one).
     * The handler is installed once per process.
     */
    public static synchronized void enableCrashReporting() {
        if (crashReportingEnabled) {
            return;
        }
        crashReportingEnabled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                send(CRASH_TAG, "Uncaught exception in thread " + thread.getName(), throwable,
                        Collections.singletonList(CRASH_TAG), null);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    // What the JVM does when no handler is set.
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    throwable.printStackTrace();
                }
            }
        });
    }

    /** The user named in later reports; null names none. */
    public static void setUser(DalrevexUserInfo userInfo) {
        user = userInfo;
    }

    /** Writes one report. Before init it does nothing; it never throws. */
    public static void send(String tag, String message, Throwable throwable, List<String> tags,
                            Map<String, String> customData) {
        Context appContext = context;
        if (appContext == null) {
            return;
        }
        try {
            StringWriter stackTrace = new StringWriter();
            if (throwable != null) {
                throwable.printStackTrace(new PrintWriter(stackTrace));
            }
            // Merged with null, the helpers give the report's own list and map, or empty ones.
            JSONObject report = new JSONObject()
                    .put("tag", tag)
                    .put("message", message)
                    .put("stackTrace", stackTrace.toString())
                    .put("tags", new JSONArray(DalrevexUtils.mergeLists(tags, null)))
                    .put("customData", new JSONObject(DalrevexUtils.mergeMaps(customData, null)));
            DalrevexUserInfo currentUser = user;
            if (currentUser != null) {
                report.put("user", new JSONObject()
                        .put("identifier", currentUser.getIdentifier())
                        .put("firstName", currentUser.getFirstName())
                        .put("fullName", currentUser.getFullName())
                        .put("email", currentUser.getEmail()));
            }
            File file = new File(appContext.getCacheDir(),
                    System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".dalrevex4");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(report.toString());
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "Report not written: " + e);
        }
    }

    /** The report files written, sorted by name; empty before init. */
    public static List<File> getReports() {
        Context appContext = context;
        File[] files = appContext == null ? null : appContext.getCacheDir().listFiles(new DalrevexFileFilter());
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
