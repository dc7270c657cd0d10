package com.solvelia.android.library.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.NotificationBroadcastReceiver;

import solvelia.com.library.android.cordova.R;

/**
 * Posts report notifications, and passes push payloads on to the running activity.
 */
public class NotificationSender {

    /**
     * Extra of the launch intent holding the payload; push.getlaunchnotification reads it.
     */
    private static final String PAYLOAD_EXTRA = "tms_data_extra";

    /**
     * Notification channels. Each channel's id is its constant's name.
     */
    public enum ChannelType {
        DEFAULT
    }

    /**
     * Sends a notification with the app's icons from ModuleUtils.
     */
    public static void send(Context context, int reportId, String title, String body, String payloadJson) {
        ModuleUtils moduleUtils = ModuleUtils.getInstance(context);
        send(context, moduleUtils.getNotificationSmallIcon(), moduleUtils.getAppIcon(), reportId, title, body, payloadJson);
    }

    /**
     * Posts a notification on the DEFAULT channel with the report id as notification id, so a
     * newer notification for the same report replaces the older one. A tap opens the main
     * activity with the payload as a notification launch.
     */
    public static void send(Context context, int smallIcon, int largeIcon, int reportId, String title, String body, String payloadJson) {
        ensureChannelExists(ChannelType.DEFAULT, context);
        Intent intent = ModuleUtils.getInstance(context).getMainActivityIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CordovaActivity.INTENT_LAUNCH_CAUSE_KEY, CordovaActivity.LAUNCH_FROM_NOTIFICATION)
                .putExtra(PAYLOAD_EXTRA, payloadJson);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The report id is also the request code, so each report's notification keeps its own
        // PendingIntent and payload.
        PendingIntent contentIntent = PendingIntent.getActivity(context, reportId, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.DEFAULT.name())
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(reportId, builder.build());
    }

    /**
     * Broadcasts the payload to this app only, where the activity's NotificationBroadcastReceiver
     * sends it to JS as a Push/Notification event.
     */
    public static void sendSilent(Context context, String payloadJson) {
        context.sendBroadcast(new Intent(NotificationBroadcastReceiver.PUSH_NOTIFICATION_ACTION)
                .putExtra(NotificationBroadcastReceiver.PUSH_NOTIFICATION_DATA, payloadJson)
                .setPackage(context.getPackageName()));
    }

    /**
     * Creates the channel on Android O and later, named after the app. Creating it again
     * only refreshes its name.
     */
    public static void ensureChannelExists(ChannelType channelType, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelType.name(),
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
