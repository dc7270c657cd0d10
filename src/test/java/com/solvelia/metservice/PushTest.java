/*
 * Tests push handling by sending a message intent to TMMessagingService and then running the
 * PushHandlerService it starts, all under Robolectric. push() waits for the handler to stop itself
 * and then idles briefly. Only after that do the tests read the posted notifications, the badge
 * broadcast and the Push events on an AppDriver callback. Further tests check the launch
 * notification that a tap delivers and the Token events sent by Setup, across a restart and after
 * a token refresh.
 */
package com.solvelia.metservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solvelia.android.library.pushhandlers.PushHandlerService;
import com.solvelia.android.library.services.SolveliaIDService;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Delivers a push as the messaging service gets it, then runs the handler service it starts. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key/value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(TMMessagingService.class, message).create().startCommand(0, 1);
        Intent handler;
        // The messaging service may start other services first, so started intents are taken in
        // order until the handler's comes up.
        do {
            handler = shadowOf(context).getNextStartedService();
        } while (!handler.getComponent().getClassName().equals(PushHandlerService.class.getName()));
        Service service = Robolectric.buildService(PushHandlerService.class, handler).create().startCommand(0, 1).get();
        // The loop polls up to 500 times with 10 ms of idle each, about 5 s, until the handler
        // calls stopSelf. The 100 ms idle after it lets its last posts run.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            AppDriver.idle(10);
        }
        AppDriver.idle(100);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The data of every Push event of this name sent on the event callback. */
    private static List<Object> events(AppDriver.Call callback, String name) throws Exception {
        List<Object> data = new ArrayList<>();
        for (PluginResult result : callback.results) {
            // Messages that are not JSON objects become empty objects, and optString then returns
            // "", so they never match.
            JSONObject event = result.getMessage().startsWith("{") ? new JSONObject(result.getMessage()) : new JSONObject();
            if ("Push".equals(event.optString("target")) && name.equals(event.optString("name"))) {
                data.add(event.get("data"));
            }
        }
        return data;
    }

    @Test
    public void stateChangePushTellsDistanceAndDirectionAndOpensTheReport() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call callback = app.events();
        AppDriver.fix(-36.85, 174.76);
        // The report lies 0.0091 degrees of latitude north of the fix, about 1.0 km, which is the
        // distance and direction the text is expected to give.
        push("category", "state_change", "report_id", "12", "channel", "Storms", "latitude", "-36.8409", "longitude", "174.76",
                "gcm.notification.title", "Storm", "gcm.notification.body", "Storm near you");

        Notification notification = notifications().get(0);
        // For a state change, the title and text are built from the channel, distance and
        // direction; the push's own title and body are not used.
        assertEquals("Report updated on Storms", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A report 1.0km North of you has been updated", notification.extras.getString(Notification.EXTRA_TEXT));
        JSONObject event = (JSONObject) events(callback, "Notification").get(0);
        assertEquals("Storms", event.getString("channel"));
        assertEquals("12", event.getString("report_id"));

        // A tap brings the running app the push's payload, which push.getlaunchnotification answers.
        app.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The tap's intent reaches the running activity through newIntent, and this call answers
        // that intent's payload.
        PluginResult launch = app.exec("Push", "Getlaunchnotification").last();
        assertEquals("12", new JSONObject(launch.getMessage()).getString("report_id"));
    }

    @Test
    public void reportPushPostsItsTextsAndSetsTheBadge() throws Exception {
        // The launcher's badge receiver, as a device with a badge-showing home app has one.
        ComponentName launcher = new ComponentName("test.launcher", "test.launcher.BadgeReceiver");
        // A receiver for the badge action is registered so that a broadcast to it has somewhere to
        // go.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // Only the started activity is needed here; no callback is registered.
        new AppDriver();
        // A plain report push gives its title and body under the notification_title and
        // notification_body keys.
        push("report_id", "13", "badge", "3", "notification_title", "Hail", "notification_body", "Hail reported");

        Notification notification = notifications().get(0);
        assertEquals("Hail", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hail reported", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent badge = null;
        // The loop keeps the last badge broadcast, so the latest count is the one checked.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent : badge;
        }
        // The count is expected to be the push's badge value, 3, sent with this app's package
        // name.
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        assertEquals(context.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void pushWithoutReportTextsOrStateChannelPostsNothing() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call callback = app.events();
        AppDriver.fix(-36.85, 174.76);
        // A push with no texts posts no notification, yet it still reaches the web app as a
        // Notification event.
        push("report_id", "14", "type", "info");
        assertEquals("info", ((JSONObject) events(callback, "Notification").get(0)).getString("type"));
        // A state-change push without a channel posts nothing, even though it has texts; the check
        // below covers both pushes.
        push("category", "state_change", "report_id", "15", "latitude", "-36.8409", "longitude", "174.76",
                "notification_title", "Storm", "notification_body", "Storm near you");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void setupSendsTheSameTokenAcrossRestarts() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call callback = app.events();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("Push", "Setup").last().getStatus());
        Object token = events(callback, "Token").get(0);
        // Destroying the activity and building a new driver starts the app again, as after a
        // restart.
        app.controller.pause().stop().destroy();

        app = new AppDriver();
        callback = app.events();
        app.exec("Push", "Setup");
        assertEquals(token, events(callback, "Token").get(0));
    }

    @Test
    public void tokenRefreshSendsTheNewToken() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.Call callback = app.events();
        app.exec("Push", "Setup");
        // Starting the ID service with the refresh action stands for the token refresh.
        Robolectric.buildService(SolveliaIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        app.exec("Push", "Setup");
        List<Object> tokens = events(callback, "Token");
        // The first Token event is expected to come from the first Setup and the second from the
        // refresh, and they must differ. The second Setup must then repeat the refreshed token.
        assertNotEquals(tokens.get(0), tokens.get(1));
        assertEquals(tokens.get(1), tokens.get(2));
    }
}
