package com.solvelia.metservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
 *   :push KEY=VALUE ...              a push message (gcm.notification.title=... for its notification part)
 *   :tap VIEW_ID                     taps a view of the layout, e.g. :tap feed_button
 *   :pause  :resume                  the activity goes to the background and comes back
 *   :open                            taps the last notification printed
 *   :broadcast ACTION                a system broadcast, e.g. android.intent.action.BOOT_COMPLETED
 * Every answer is printed as "#N STATUS message", N being the number of the line's call. Services the
 * app starts are run as the system would run them, and each notification it posts is printed.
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
                    // In real time too, for the app's own timers and threads.
                    for (long end = System.currentTimeMillis() + Long.parseLong(line.substring(6).trim()); System.currentTimeMillis() < end; ) {
                        AppDriver.idle(10);
                        Thread.sleep(8);
                    }
                } else if (line.startsWith(":push ")) {
                    Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
                    for (String pair : line.substring(6).trim().split("\\s+")) {
                        message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    Robolectric.buildService(TMMessagingService.class, message).create().startCommand(0, 1);
                } else if (line.startsWith(":tap ")) {
                    String name = line.substring(5).trim();
                    app.activity.findViewById(app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName())).performClick();
                } else if (line.equals(":pause")) {
                    app.controller.pause();
                } else if (line.equals(":resume")) {
                    app.controller.resume();
                } else if (line.equals(":open")) {
                    // The last notification's tap reaches the running activity as a new intent (singleTop).
                    app.controller.newIntent(shadowOf(lastNotification.contentIntent).getSavedIntent());
                } else if (line.startsWith(":broadcast ")) {
                    app.activity.sendBroadcast(new Intent(line.substring(11).trim()).setPackage(app.activity.getPackageName()));
                } else {
                    final int id = ++n;
                    boolean exec = line.startsWith("[");
                    int space = line.indexOf(' ');
                    String action = exec ? "exec" : space < 0 ? line : line.substring(0, space);
                    JSONArray args = new JSONArray(exec ? line : space < 0 ? "[]" : line.substring(space + 1));
                    app.call(action, args, result -> print(id, result));
                }
                AppDriver.idle(200);
                runStartedServices();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        AppDriver.idle(200);
    }

    /** By identity: the manager's list is not in posting order. */
    private final java.util.Set<Notification> notificationsShown =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private Notification lastNotification;

    /** Runs each service the app asked to start, then prints the notifications posted since the last step. */
    private void runStartedServices() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
            AppDriver.idle(500);
        }
        java.util.List<Notification> notifications = shadowOf((NotificationManager) application
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification shown : notifications) {
            if (notificationsShown.add(shown)) {
                lastNotification = shown;
                System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static void print(int id, PluginResult result) {
        String status = PluginResult.Status.values()[result.getStatus()].name();
        System.out.println("#" + id + " " + status + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }
}
