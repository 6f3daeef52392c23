// Stand-in for the Getui push SDK (not on Maven Central) and its server: the notification check
// and settings hand on to Android, initialize assigns this install a client id, and messages come
// from whoever plays the push server, by starting the app's GTIntentService with a payload.
package com.igexin.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();
    private String clientId;

    public static PushManager getInstance() {
        return instance;
    }

    public boolean areNotificationsEnabled(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public void openNotification(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void preInit(Context context) {
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public String getClientid(Context context) {
        return clientId;
    }
}
