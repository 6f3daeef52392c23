/*
 * Checks the location and keep-alive commands without the real AMap client. After locating, each
 * test builds AMapLocation objects and hands them straight to the activity's listener method,
 * setting the entity's seconds first. The tests cover filtering of inaccurate and failed fixes,
 * updating the notification without a sid, toasts on refused permissions, restarting an entity
 * that already runs, and the teardown done by activity destroy. Each test gets its own server,
 * shut down after it.
 */
package com.galtevo.mfxoa;

import static com.galtevo.mfxoa.LocationFixTest.gaodeService;
import static com.galtevo.mfxoa.LocationFixTest.screenOffReceivers;
import static com.galtevo.mfxoa.LocationFixTest.title;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationQualityReport;
import com.example.gaodelibrary.GaodeEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final Map<String, Object> ONLINE = Map.of("action", "location_online");
    private static final Map<String, Object> OFFLINE = Map.of("action", "location_offline");
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void closeServer() throws Exception {
        server.shutdown();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Grants both permissions, runs initSDK, then starts location with the given sid, which may be
     * null, and this test's server as upload target.
     */
    private Start locating(String sid) throws Exception {
        grantLocation();
        Start dart = new Start(false);
        dart.call("initSDK");
        // dura 60 is only passed through; the tests below deliver fixes themselves through fix().
        dart.call("location_start", "dura", 60, "sid", sid, "app_url", server.url("/gps?sid=").toString());
        return dart;
    }

    /** A fix as the AMap client gives it, with seconds elapsed since the start. */
    private static void fix(Start dart, int errorCode, float accuracy, long seconds) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        // The toast expected below starts with the error code followed by this text, giving "12"
        // plus the info.
        location.setErrorInfo("缺少定位权限");
        location.setAccuracy(accuracy);
        location.setLocationQualityReport(new AMapLocationQualityReport());
        dart.activity.gaodeEntity.seconds = seconds;
        dart.activity.getCurrentGaodeLocation(location);
    }

    @Test
    public void inaccurateAndErrorFixesPostNothing() throws Exception {
        Start dart = locating("s1");
        // Error code 0 but accuracy 150 is expected to change neither the title nor the upload.
        fix(dart, 0, 150f, 3725);
        assertEquals("00:00:00", title(app));
        // Error code 12 with good accuracy is expected to toast and likewise change nothing.
        fix(dart, 12, 5f, 3725);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("12缺少定位权限"));
        assertEquals("00:00:00", title(app));
        // 500 ms with no request shows that neither fix posted anything.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void withoutASidAFixOnlyUpdatesTheNotification() throws Exception {
        Start dart = locating(null);
        // A good fix with a null sid still updates the title to "01:02:05" but sends no request.
        fix(dart, 0, 5f, 3725);
        assertEquals("01:02:05", title(app));
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    /** Plays the system's answer to the last permission request. */
    private static void refuse(Start dart, String permission) {
        // Robolectric records the permission request as an activity started for result. The result
        // sent back carries the platform's permission-name and grant-result extras, so the
        // activity sees a denial.
        Intent request = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        shadowOf(dart.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void refusedPermissionsToast() throws Exception {
        Start dart = new Start(false);
        // No permissions are granted, so the start asks for fine location first.
        dart.call("location_start", "dura", 60, "sid", "s1", "app_url", "");
        refuse(dart, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());
        // With fine location granted, the second start moves on to asking for background location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dart.call("location_start", "dura", 60, "sid", "s1", "app_url", "");
        refuse(dart, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("请始终允许定位，否则应用退到后台或手机锁屏后无法记录运动信息", ShadowToast.getTextOfLatestToast());
        // No entity exists after either refusal, so nothing was started.
        assertNull(dart.activity.gaodeEntity);
    }

    @Test
    public void aSecondStartRestartsTheSameEntity() throws Exception {
        Start dart = locating("s1");
        GaodeEntity entity = dart.activity.gaodeEntity;
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The second start is expected to reuse the entity and send a second online event. It must
        // also keep the same wake lock and a single receiver, which checks the null guards in
        // registerReceiverAndPower.
        dart.call("location_start", "dura", 60, "sid", "s1", "app_url", "");
        assertSame(entity, dart.activity.gaodeEntity);
        assertEquals(List.of(ONLINE, ONLINE), dart.watchEvents);
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, screenOffReceivers(app));
    }

    @Test
    public void keepAliveStartsAndStops() throws Exception {
        Start dart = new Start(false);
        assertEquals("succeed", dart.call("keepalive_start"));
        assertEquals("00:00:00", title(app));
        assertNotNull(gaodeService(shadowOf(app)::getNextStartedService));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, screenOffReceivers(app));
        assertEquals("succeed", dart.call("keepalive_stop"));
        assertNull(title(app));
        assertNotNull(gaodeService(shadowOf(app)::getNextStoppedService));
        assertFalse(wakeLock.isHeld());
        assertEquals(0, screenOffReceivers(app));
    }

    @Test
    public void destroyTearsDownWhatRuns() throws Exception {
        // Stops on an activity with nothing running must still answer "succeed"; across the two
        // stops and the destroy, exactly two offline events are expected.
        Start idle = new Start(false);
        assertEquals("succeed", idle.call("location_stop"));
        assertEquals("succeed", idle.call("keepalive_stop"));
        idle.controller.pause().stop().destroy();
        assertEquals(List.of(OFFLINE, OFFLINE), idle.watchEvents);
        // Starts from the state WatchTest.scanned builds, then connects a watch, scans, and runs
        // keep-alive and location together, so destroy has everything to tear down.
        Start dart = WatchTest.scanned();
        dart.call("device_connect", "sid", "s1", "devicei", 0);
        dart.call("device_scan");
        dart.call("keepalive_start");
        // Taken before location starts, so both wake locks can be checked afterwards.
        PowerManager.WakeLock keepAliveLock = ShadowPowerManager.getLatestWakeLock();
        grantLocation();
        dart.call("location_start", "dura", 60, "sid", "s1", "app_url", "");
        PowerManager.WakeLock locationLock = ShadowPowerManager.getLatestWakeLock();
        dart.controller.pause().stop().destroy();
        // After destroy, no scan may remain and the watch must report "disconnected" before
        // location goes offline. The notification, both wake locks and the receiver must all be
        // gone.
        assertTrue(WatchTest.frameworkScans().isEmpty());
        assertEquals("disconnected", ((Map<?, ?>) dart.watchEvents.get(2)).get("action"));
        assertEquals(OFFLINE, dart.watchEvents.get(3));
        assertNull(title(app));
        assertFalse(keepAliveLock.isHeld() || locationLock.isHeld());
        assertEquals(0, screenOffReceivers(app));
    }
}
