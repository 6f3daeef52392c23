/*
 * Foreground service whose only work is to keep the app in the foreground under the shared
 * notification; KeepAliveEntity starts and stops it.
 */
package com.example.gaodelibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The foreground service that keeps the app running, with the entities' notification.
 */
public class GaodeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same id as NotificationBuildUtil, so the service's notification and the shown
        // one are the same entry; on Android 8 and later, startForeground must follow
        // startForegroundService promptly.
        startForeground(NotificationBuildUtil.NOTIFICATION_ID, KeepAliveEntity.notification);
        // If the system kills the service, it is not recreated; KeepAliveEntity starts it again
        // instead.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
