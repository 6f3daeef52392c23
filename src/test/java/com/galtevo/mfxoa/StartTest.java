/*
 * Checks that launching goes through MyApplication and registers the method channel, with known
 * and unknown methods answered. It also checks that initSDK registers the activity with the watch
 * manager, obtains a push client id, and opens notification settings only when notifications are
 * disabled.
 */
package com.galtevo.mfxoa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.provider.Settings;

import com.android.chileaf.WearManager;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersTheChannelsAndAnswers() throws Exception {
        Start dart = new Start(false);
        // Only true if the manifest names MyApplication as the application, as it would be on a
        // device.
        assertTrue(app instanceof MyApplication);
        assertEquals("succeed imei", dart.call("imei"));
        // An unknown method is answered with notImplemented, which call turns into the sentinel.
        assertSame(Start.NOT_IMPLEMENTED, dart.call("no_such_method"));
    }

    @Test
    public void initSdkJoinsWatchAndPush() throws Exception {
        Start dart = new Start(false);
        assertEquals("succeed", dart.call("initSDK"));
        assertSame(dart.activity, WearManager.getInstance(app).managerCallbacks); // all readings: WatchTest
        assertNotNull(PushManager.getInstance().getClientid(app));
        // With notifications enabled, initSDK starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once notifications are disabled, the next initSDK is expected to open the app's
        // notification settings.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        dart.call("initSDK");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
