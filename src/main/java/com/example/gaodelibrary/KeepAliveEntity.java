/*
 * Holds the app alive while tracking runs. registerReceiverAndPower starts GaodeService, acquires
 * a partial wake lock, and registers a receiver that restarts the service on every screen-off.
 * closeServiceAndReceiver undoes all three. The wake lock and the receiver are held in fields and
 * taken at most once, so repeated start calls only restart the service. createNotification shows
 * the ongoing notification through NotificationBuildUtil with this entity's activity and icon.
 */
package com.example.gaodelibrary;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

/**
 * Keeps the app running: an ongoing notification, a foreground service, a partial wake lock, and a
 * receiver that starts the service again when the screen goes off.
 */
public class KeepAliveEntity {

    /**
     * Static, so GaodeService can read it without a reference to any entity.
     */
    public static Notification notification;
    protected final Context context;
    private final Class<?> activity;
    private final int icon;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver receiver;

    public KeepAliveEntity(Context context, Class<?> activity, int icon) {
        // The application context is kept so an activity is not held past its life, and so
        // registering and unregistering use the same context.
        this.context = context.getApplicationContext();
        this.activity = activity;
        this.icon = icon;
        // Lets NotificationBuildUtil.clearNotification reach the notification manager later
        // without a context argument.
        UtilsContextOfGaode.init(context);
    }

    public Notification createNotification(String time, String text) {
        return NotificationBuildUtil.showNotification(context, activity, icon, time, text);
    }

    /**
     * Starts the service with notification; the wake lock and the receiver are taken once.
     */
    public void registerReceiverAndPower() {
        startService();
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it has no timeout and
            // stays held until closeServiceAndReceiver releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gaodelibrary:keepalive");
            wakeLock.acquire();
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    startService();
                }
            };
            // SCREEN_OFF is delivered only to receivers registered at runtime, not to ones
            // declared in the manifest.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    public void closeServiceAndReceiver() {
        // Each release below is guarded by its null check, so calling this twice only sends a
        // second stop.
        context.stopService(new Intent(context, GaodeService.class));
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void startService() {
        Intent intent = new Intent(context, GaodeService.class);
        // From Android 8, a service started while the app may be in the background must be started
        // as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
