/*
 * Robolectric tests for the app's watch features. Start plays the Dart side: call sends a method
 * as Dart would and returns the reply, and invoked and watchEvents hold, in order, what the app
 * sends back to Dart. A scan is driven by handing results to the framework LE scan callback that
 * the app's scan registers on the shadow adapter, and a scan counts as running while that callback
 * stays registered. The watch is played through the callbacks the app registers on WearManager,
 * which also records the sport commands it is sent. Uploads are caught by a MockWebServer.
 */
package com.galtevo.mfxoa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.android.chileaf.WearManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * The two watches that scanned finds, first and third in the batch; the phone between them has
     * the MAC ending in 02.
     */
    private static final String MAC_A = "AA:00:00:00:00:01";
    private static final String MAC_B = "AA:00:00:00:00:03";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a framework scan result for a remote device of the shadow adapter, named through its
     * shadow; the signal strength -50, the missing scan record and the zero timestamp are checked
     * by none of the assertions.
     */
    static ScanResult found(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    /**
     * These are the framework callbacks now registered on the shadow LE scanner: one while a scan
     * runs, and none once it has stopped.
     */
    static Set<ScanCallback> frameworkScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Bluetooth on, initSDK, then a scan that finds two watches and a phone. */
    static Start scanned() throws Exception {
        // Bluetooth has to be on, or device_scan does not register a scan (see
        // scanWithoutBluetoothOrWithItOffToasts).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Start dart = new Start(false);
        dart.call("initSDK");
        assertEquals("succeed scan", dart.call("device_scan"));
        // The batch goes to the one callback the scan registered; the app keeps only the two XW100
        // watches and their order, so index 0 is MAC_A and index 1 is MAC_B.
        frameworkScans().iterator().next().onBatchScanResults(List.of(found(MAC_A, "XW100-A"), found("AA:00:00:00:00:02", "Phone"), found(MAC_B, "XW100-B")));
        return dart;
    }

    @Test
    public void scanSendsTheWatchesFoundAndStops() throws Exception {
        Start dart = scanned();
        // This is the first thing Dart receives: names and MACs as comma-joined strings, with the
        // phone left out.
        assertEquals(Map.of("deviceNames", "XW100-A,XW100-B", "deviceMacs", MAC_A + "," + MAC_B), dart.invoked.get(0));
        // Receiving results stops the scan without any call to device_scanStop.
        assertTrue(frameworkScans().isEmpty());
    }

    @Test
    public void scanStopStopsARunningScan() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Start dart = new Start(false);
        // The scan starts even without initSDK.
        dart.call("device_scan");
        assertEquals(1, frameworkScans().size());
        assertEquals("succeed scanStop", dart.call("device_scanStop"));
        assertTrue(frameworkScans().isEmpty());
    }

    @Test
    public void scanWithoutBluetoothOrWithItOffToasts() throws Exception {
        // Each step gets past one more check: no Bluetooth; then Bluetooth off with
        // BLUETOOTH_CONNECT not granted; then Bluetooth off at SDK 30, which needs no permission;
        // then Bluetooth off at SDK 35 with the permission granted.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Start dart = new Start(false);
        dart.call("device_scan");
        assertEquals("当前设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        dart.call("device_scan");
        assertEquals("请开启蓝牙权限", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30); // below Android 12 the permission is unknown
        dart.call("device_scan");
        // The adapter is still off, so the app asks for it to be enabled.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dart.call("device_scan");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        // With the permission granted, the app asks to enable Bluetooth and also shows a toast.
        assertEquals("请开启蓝牙后再下拉扫描", ShadowToast.getTextOfLatestToast());
        // None of the steps reached a scan.
        assertTrue(frameworkScans().isEmpty());
    }

    @Test
    public void scanWithLocationOffOffersLocationSettings() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With location off, device_scan shows a dialog instead of scanning.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        new Start(false).call("device_scan");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.location_permission_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog dispatches its button clicks through the main looper, so the looper has to
        // run before the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(frameworkScans().isEmpty());
    }

    @Test
    public void connectStatsResumeAndDisconnect() throws Exception {
        Start dart = scanned();
        // devicei indexes the watches from the last scan: 5 is past the two found, so the reply is
        // error, and 1 is MAC_B.
        assertEquals("error", dart.call("device_connect", "sid", "s1", "devicei", 5));
        assertEquals("succeed", dart.call("device_connect", "sid", "s1", "devicei", 1));
        assertEquals(Map.of("action", "connected", "mac", MAC_B), dart.watchEvents.get(0));
        assertEquals(MAC_B, dart.call("device_stats"));
        // Pausing and resuming the activity sends Dart the current connection again.
        dart.controller.pause().resume();
        assertEquals(Map.of("action", "connected", "mac", MAC_B), dart.watchEvents.get(1));
        assertEquals("succeed", dart.call("device_disconnect", "sid", "s1"));
        assertEquals(Map.of("action", "disconnected", "mac", MAC_B), dart.watchEvents.get(2));
        // device_stats gives the connected MAC, or the empty string once the watch is
        // disconnected.
        assertEquals("", dart.call("device_stats"));
    }

    @Test
    public void sportModeReachesTheWatch() throws Exception {
        Start dart = new Start(false);
        dart.call("initSDK");
        // Mode 3 goes to setSportMode, and stop_sport sends setSportModeExit twice, first with 0
        // and then with 2.
        dart.call("start_sport", "mode", 3);
        dart.call("stop_sport");
        assertEquals(List.of("setSportMode 3", "setSportModeExit 0", "setSportModeExit 2"), WearManager.getInstance(app).commands);
    }

    @Test
    public void readingsReachDart() throws Exception {
        Start dart = new Start(false);
        dart.call("initSDK");
        WearManager watch = WearManager.getInstance(app);
        BluetoothDevice device = found(MAC_A, "XW100-A").getDevice();
        // Readings arrive through the callbacks that the app registered in initSDK; no connect is
        // needed.
        watch.managerCallbacks.onHeartRateMeasurementReceived(device, 80, true, 5, List.of());
        watch.managerCallbacks.onSportReceived(device, 1000, 1234, 456);
        watch.sportsRealTimeDataCallbacks.get(0).onSportRealTimeDataReceived(device, 10, 250, 45, 6, 150, 1, 0, 12, 30, 40, 20, 1, 2, 3);
        watch.skippingRopeDataCallbacks.get(0).onSkippingRopeDataReceived(device, 0, 300, 120, 15.5, 0, 0);
        watch.temperatureCallbacks.get(0).onTemperatureReceived(device, 20f, 33f, 36.6f);

        // The heart rate lands in invoked 0 and watchEvents 0, today's totals in watchEvents 1,
        // real-time sport in invoked 1 and watchEvents 2, rope data in invoked 2 and temperature
        // in watchEvents 3.
        Map<?, ?> heart = (Map<?, ?>) dart.invoked.get(0), today = (Map<?, ?>) dart.watchEvents.get(1), sport = (Map<?, ?>) dart.invoked.get(1);
        assertEquals(List.of(80, heart), List.of(heart.get("heartRate"), dart.watchEvents.get(0)));
        // Today's totals are scaled: a distance of 1234 becomes 12.34 and a calorie count of 456
        // becomes 45.6.
        assertEquals(List.of("sportTodayData", 12.34f, 45.6f), List.of(today.get("action"), today.get("distance"), today.get("calorie")));
        // Real-time data is scaled the same way: distance 250 gives 2.5 and calorie 45 gives 4.5,
        // and Dart gets equal maps on both paths.
        assertEquals(List.of(2.5f, 4.5f, sport), List.of(sport.get("distance"), sport.get("calorie"), dart.watchEvents.get(2)));
        // currentSkipCount stays a long.
        assertEquals(120L, ((Map<?, ?>) dart.invoked.get(2)).get("currentSkipCount"));
        // Of the three temperatures, only the body temperature is checked.
        assertEquals(36.6f, ((Map<?, ?>) dart.watchEvents.get(3)).get("body"));
    }

    @Test
    public void readingsUploadAtMostOnceAMinuteWithASid() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            Start dart = scanned();
            // The sid is appended to this URL.
            dart.activity.app_watch_url = server.url("/watch?sid=").toString();
            WearManager watch = WearManager.getInstance(app);
            BluetoothDevice device = found(MAC_A, "XW100-A").getDevice();
            watch.managerCallbacks.onHeartRateMeasurementReceived(device, 80, true, 5, List.of());
            // Readings are not uploaded until a connect supplies a sid.
            assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

            // devicei 0 connects MAC_A with sid s1; the upload that follows carries the heart rate
            // of 80 received earlier, with heat and step at zero because no sport data came.
            dart.call("device_connect", "sid", "s1", "devicei", 0);
            RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/watch?sid=s1", upload.getPath());
            assertEquals("heat=0.0&step=0&heart=80", upload.getBody().readUtf8());
            watch.managerCallbacks.onHeartRateMeasurementReceived(device, 90, true, 5, List.of());
            // A second reading within the same minute is not uploaded.
            assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
            dart.activity.upload_watch_tim -= 61_000; // a minute later
            // Once the last upload is more than a minute old, the next reading goes out with its
            // new value.
            watch.managerCallbacks.onHeartRateMeasurementReceived(device, 95, true, 5, List.of());
            assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("heart=95"));
        }
    }
}
