/*
 * Runs the whole location path end to end under Robolectric with a local HTTP server as the upload
 * target. It grants permissions, enables GPS, and starts location through the Dart-side helper
 * Start. It then checks the notification, the foreground service, the wake lock and the screen-off
 * receiver. Next it simulates a GPS fix, waits for the form upload and checks its fields and the
 * elapsed time in the title. Finally it stops location and checks that everything is torn down and
 * nothing more is uploaded. Its static helpers are shared with LocationTest.
 */
package com.galtevo.mfxoa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.example.gaodelibrary.GaodeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The one test that locates through the real AMap client: only the first client of a JVM works. */
@RunWith(RobolectricTestRunner.class)
public class LocationFixTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);

    /**
     * The title is the elapsed-time text, for example "00:00:00" right after a start.
     */
    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The title of the notification shown, or null. */
    static String title(Application app) {
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the first posted notification is read; the library posts under a single id.
        return shown.isEmpty() ? null : title(shown.get(0));
    }

    /** How many screen-off receivers the library has registered. */
    static long screenOffReceivers(Application app) {
        // Matching on the receiver's class package excludes screen-off receivers registered by
        // other code, so the count tells whether the library's guard kept it to one.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF) && w.getBroadcastReceiver().getClass().getName().startsWith("com.example.gaodelibrary")).count();
    }

    /** The next intent in queue for the library's service, or null. */
    static Intent gaodeService(Supplier<Intent> queue) {
        // Drains the queue until the library's service turns up; intents for other services taken
        // on the way are discarded.
        for (Intent intent = queue.get(); intent != null; intent = queue.get()) {
            if (intent.getComponent().getClassName().equals(GaodeService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Feeds one GPS location to the shadow location manager, then polls up to 40 times. Each round
     * moves the main looper 100 ms forward and waits 50 ms real time for a request. It returns the
     * first upload, or null after about 4 simulated seconds.
     */
    private RecordedRequest fix(MockWebServer server) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void locationStartTracksUploadsEachFixAndStops() throws Exception {
        // Permissions and an enabled GPS provider must be in place before location_start, or the
        // start asks for permissions instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (MockWebServer server = new MockWebServer()) {
            Start dart = new Start(false);
            dart.call("initSDK");
            // dura 1 sets a 1000 ms interval; app_url ends in "sid=", and the assertion below
            // expects "s1" appended to it, giving "/gps?sid=s1".
            assertEquals("succeed", dart.call("location_start", "dura", 1, "sid", "s1", "app_url", server.url("/gps?sid=").toString()));
            assertEquals(Map.of("action", "location_online"), dart.watchEvents.get(0));
            assertEquals("00:00:00", title(app));
            Intent started = gaodeService(shadowOf(app)::getNextStartedService);
            // Robolectric only records started services and does not run them, so the test builds
            // the service from the recorded intent and runs its start command to check the
            // foreground notification.
            GaodeService service = Robolectric.buildService(GaodeService.class, started).create().startCommand(0, 1).get();
            assertEquals("00:00:00", title(shadowOf(service).getLastForegroundNotification()));
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            assertEquals(1, screenOffReceivers(app));

            // the client asks for GPS updates from a thread of its own
            for (int i = 0; i < 50 && shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Advances simulated time 5 s, which the elapsed seconds in the title then reflect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            RecordedRequest upload = fix(server);
            assertEquals("/gps?sid=s1", upload.getPath());
            String form = upload.getBody().readUtf8();
            // Only the presence and prefix of each field are checked, for example "lat=31.2" for
            // the latitude 31.23 set in fix.
            for (String field : List.of("lat=31.2", "lng=121.4", "address=", "speed=", "accuracy=5.0", "wifi=", "gps=", "satellites=", "heart=0", "step=0", "heat=0.0")) {
                assertTrue(form + " lacks " + field, form.contains(field));
            }
            // 5 s of idling plus up to 4 s inside fix gives an elapsed time between 5 and 9
            // seconds.
            assertTrue(title(app).matches("00:00:0[5-9]"));

            assertEquals("succeed", dart.call("location_stop"));
            assertEquals(Map.of("action", "location_offline"), dart.watchEvents.get(1));
            assertNull(title(app));
            assertNotNull(gaodeService(shadowOf(app)::getNextStoppedService));
            assertFalse(wakeLock.isHeld());
            assertEquals(0, screenOffReceivers(app));
            // After stopping, a fresh fix must produce no upload within the whole polling window.
            assertNull(fix(server));
        }
    }
}
