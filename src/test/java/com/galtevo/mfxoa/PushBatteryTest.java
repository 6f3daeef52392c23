/*
 * Covers the push and battery commands. A push message run through PushService must reach Dart on
 * the global stream. request_battery must open the system exemption screen only when the app is
 * not exempt, and report the state once, one second after the next resume. get_battery must report
 * one second after the call. A watch temperature upload must carry the sid set through the "sid"
 * command. Timing is checked by advancing the main looper in simulated time.
 */
package com.galtevo.mfxoa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.android.chileaf.WearManager;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PushBatteryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves simulated time forward and runs every main-looper task due within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void clientIdAndPushMessagesReachDart() throws Exception {
        Start dart = new Start(false);
        dart.call("initSDK");
        assertEquals(PushManager.getInstance().getClientid(app), dart.call("getui_cid"));
        // The payload travels as bytes in the intent extra, and the service is run directly with
        // it because Robolectric does not start services itself.
        Intent message = new Intent(app, PushService.class).putExtra(GTIntentService.EXTRA_PAYLOAD, "{\"type\":1}".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);
        assertEquals(List.of(Map.of("action", "pushData", "payload", "{\"type\":1}")), dart.globalEvents);
    }

    @Test
    public void requestBatteryAsksWhenNotExemptAndReportsOnTheNextResume() throws Exception {
        Start dart = new Start(false);
        dart.call("request_battery");
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // That settings action takes the app as a "package:" URI.
        assertEquals("package:com.galtevo.mfxoa", request.getDataString());
        dart.controller.pause().resume();
        // 900 ms after the resume nothing is reported yet; at 1000 ms the result "no" arrives.
        idle(900);
        assertTrue(dart.invoked.isEmpty());
        idle(100);
        assertEquals(List.of(Map.of("isBatteryOpt", "no")), dart.invoked);
        // A second resume with no new request reports nothing, even after 2 s, so each request is
        // reported once.
        dart.controller.pause().resume();
        idle(2000);
        assertEquals(1, dart.invoked.size());
    }

    @Test
    public void whenExemptRequestBatteryOnlyReportsAndGetBatteryReportsAfterASecond() throws Exception {
        // Marks the package as exempt, so no settings screen should open.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Start dart = new Start(false);
        dart.call("request_battery");
        assertNull(shadowOf(app).getNextStartedActivity());
        dart.controller.pause().resume();
        idle(1000);
        assertEquals(List.of(Map.of("isBatteryOpt", "yes")), dart.invoked);
        assertEquals("succeed", dart.call("get_battery"));
        // get_battery reports exactly 1000 ms after the call: nothing at 999 ms, the second
        // invocation at 1000 ms.
        idle(999);
        assertEquals(1, dart.invoked.size());
        idle(1);
        assertEquals(2, dart.invoked.size());
    }

    @Test
    public void sidIsAppendedToTheWatchUpload() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            Start dart = new Start(false);
            dart.call("initSDK");
            // Set directly on the activity so the upload goes to this server.
            dart.activity.app_watch_url = server.url("/watch?sid=").toString();
            assertEquals("succeed", dart.call("sid", "sid", "abc"));
            // Plays a temperature reading from a found watch through the first registered
            // callback, which triggers the upload expected below.
            WearManager.getInstance(app).temperatureCallbacks.get(0).onTemperatureReceived(WatchTest.found("AA:00:00:00:00:01", "XW100").getDevice(), 20f, 33f, 36.6f);
            assertEquals("/watch?sid=abc", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        }
    }
}
