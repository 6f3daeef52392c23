/*
 * Builds and posts the library's single ongoing notification and cancels it again.
 * showNotification creates the channel where needed, builds the notification with a tap intent for
 * the given activity, posts it under one fixed id and returns it. clearNotification uses the
 * context stored by UtilsContextOfGaode, so it works only after a KeepAliveEntity has been
 * constructed.
 */
package com.example.gaodelibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The library's one ongoing notification, shared by the keep-alive and the location entities.
 */
public class NotificationBuildUtil {

    /**
     * One fixed id, so each call replaces the earlier notification rather than adding one, and
     * startForeground in GaodeService refers to the same entry.
     */
    static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "gaodelibrary";

    /**
     * Shows the notification, or updates it; a tap opens activity.
     */
    static Notification showNotification(Context context, Class<?> activity, int icon, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates it, so this runs on every call;
            // low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "运动记录", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent with the latest intent;
        // Android 12 and later require a mutability flag.
        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, activity),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(tap)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    public static void clearNotification() {
        // Before init has run there is no context, and nothing is cancelled.
        if (UtilsContextOfGaode.context != null) {
            UtilsContextOfGaode.context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }
    }
}
