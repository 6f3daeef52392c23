/*
 * Connects a Flutter UI to a Bluetooth fitness wearable, to location tracking and to background
 * keep-alive services. Dart calls arrive on native_channel and drive scanning, connecting,
 * sport-mode commands, starting and stopping location, and battery-optimisation checks. Results go
 * back to Dart as method calls on that channel or as maps on the watch event stream. Wearable
 * callbacks cache the latest heart rate, step count and body temperature in fields. Both location
 * fixes and a throttled watch upload post those cached values together with the current sid.
 * initSDK must run before any call that uses mManager, because it is the only place the wearable
 * manager is created and registered.
 */
package com.galtevo.mfxoa;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.LatLng;
import com.android.chileaf.WearManager;
import com.android.chileaf.bluetooth.scanner.BluetoothLeScannerCompat;
import com.android.chileaf.bluetooth.scanner.ScanCallback;
import com.android.chileaf.bluetooth.scanner.ScanResult;
import com.android.chileaf.bluetooth.scanner.ScanSettings;
import com.android.chileaf.fitness.callback.SkippingRopeDataCallback;
import com.android.chileaf.fitness.callback.SportModeCallback;
import com.android.chileaf.fitness.callback.SportsRealTimeDataCallback;
import com.android.chileaf.fitness.callback.TemperatureCallback;
import com.android.chileaf.fitness.callback.WearManagerCallbacks;
import com.example.gaodelibrary.GaodeEntity;
import com.example.gaodelibrary.KeepAliveEntity;
import com.example.gaodelibrary.NotificationBuildUtil;
import com.example.gaodelibrary.OnGaodeLibraryListen;
import com.example.gaodelibrary.UtilsContextOfGaode;
import com.igexin.sdk.PushManager;
import com.galtevo.mfxoa.utils.MyHttpClient;
import com.tbruyelle.rxpermissions.RxPermissions;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class MainActivity extends FlutterActivity implements WearManagerCallbacks,SportModeCallback,SportsRealTimeDataCallback,SkippingRopeDataCallback,TemperatureCallback,OnGaodeLibraryListen.LocationListen {

    /**
     * Request code sent with the Bluetooth-enable intent in scanDevice.
     */
    static int REQUEST_ENABLE_BT = 1001;
    /**
     * Obtained once when the activity is built and shared by startScan and stopScan; both must
     * pass the same mScanCallback instance so that the stop matches the start.
     */
    private BluetoothLeScannerCompat mScanner = BluetoothLeScannerCompat.getScanner();
    /**
     * True between onDeviceConnected and onDeviceDisconnected; it guards each disConnect call.
     */
    private boolean mDeviceConnected = false;
    /**
     * Records that the user asked for a link through device_connect; while it is true, onResume
     * reconnects to deviceAuto, and device_disconnect clears it.
     */
    private boolean mDeviceConnectedHand = false;
    /**
     * Last device chosen by connect(int), kept so that onResume can reconnect to it.
     */
    BluetoothDevice deviceAuto = null;
    /**
     * MAC of the connected device, or empty when none is connected; device_stats returns it as is,
     * so an empty reply tells Dart nothing is linked.
     */
    private String mDeviceMac = "";
    private String mDeviceNames = "";
    /**
     * Session id appended to both upload URLs; while it equals "", neither getCurrentGaodeLocation
     * nor watchDataUpload posts anything.
     */
    private String sid = "";
    /**
     * Interval handed to the GaodeEntity constructor; location_start overwrites the default of 60.
     */
    int dura = 60;
    /**
     * Base URL for location posts, with sid appended; location_start can replace it, while
     * app_watch_url below stays fixed.
     */
    String app_url = "https://server.example/api/console/mec/gps?action=create&sid=";
    String app_watch_url = "https://server.example/api/console/mec/watch_data?action=create&sid=";
    /**
     * Time in milliseconds of the last watch upload; starting at 0 means the first upload is never
     * throttled.
     */
    long upload_watch_tim = 0;

    /**
     * Matching devices from the current scan; the devicei index in device_connect refers to the
     * order in which onBatchScanResults added them, which is also the order of the names and MACs
     * it reports.
     */
    List<BluetoothDevice> devices = new ArrayList<>();
    EventChannel.EventSink watchEvents = null;
    /**
     * Set by request_battery so that the next onResume, after the user comes back from the system
     * prompt, reports the battery-optimisation state once.
     */
    private Boolean isRequestBattery = false;
    /**
     * Latest heart rate, steps and body temperature taken from the wearable callbacks; they stay 0
     * until the first reading and ride along with every location and watch upload.
     */
    int dHeart = 0;
    int dStep = 0;
    float dHeat = 0;

    static String TAG = "##FlutterActivity";

    /**
     * Used both to receive Dart calls and to push scanData, sportData, ropeData, heartData and
     * batteryData back to Dart.
     */
    MethodChannel methodChannel;

    /**
     * Non-null while location tracking is set up; location_stop and onDestroy close it and clear
     * it.
     */
    public GaodeEntity gaodeEntity;
    public KeepAliveEntity keepAliveEntity;

    /**
     * Created by initClient and rebuilt lazily by getClient after onDestroy sets it to null.
     */
    private OkHttpClient client;

    /**
     * Registers two event streams and the method channel on the engine's messenger; the handler
     * answers each known method exactly once and answers anything else with notImplemented.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.galtevo.mfxoa/watch").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // watchEvents stays null until Dart listens on the watch stream. Every send checks
                // for null first.
                watchEvents = events;
            }
            @Override
            public void onCancel(Object arguments) {
            }
        });
        // The global stream's sink is stored on the application object rather than in this
        // activity.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.galtevo.mfxoa/global").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                ((MyApplication) getApplication()).setEvents(events);
            }
            @Override
            public void onCancel(Object arguments) {
            }
        });

        // The channel name must match the one used on the Dart side.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "native_channel");

        methodChannel.setMethodCallHandler((call, result) -> {

                    // Replies with a fixed string; no device identifier is read.
                    if(call.method.equals("imei")){
                        result.success("succeed imei");

                    }else if(call.method.equals("device_scan")){
                        // Found devices arrive later through the scanData call, not through this
                        // reply; the reply is sent even when scanDevice returned early on a failed
                        // check.
                        scanDevice();
                        result.success("succeed scan");

                    }else if(call.method.equals("device_scanStop")){
                        stopScan();
                        result.success("succeed scanStop");

                    }else if(call.method.equals("device_connect")){
                        // The sid is stored before the bounds check, so it is kept even when the
                        // index is rejected.
                        sid = call.<String>argument("sid");
                        int devicei = call.<Integer>argument("devicei");
                        // The index must be below devices.size(); for example, with 2 devices
                        // found, devicei 0 or 1 connects and 2 replies "error".
                        if(devices.size()>devicei){
                            connect(devicei);
                            result.success("succeed");
                            // Set after connect so that later resumes reconnect to the same
                            // device.
                            mDeviceConnectedHand = true;
                        }else{
                            result.success("error");
                        }

                    }else if(call.method.equals("device_disconnect")){
                        sid = call.<String>argument("sid");
                        mDeviceConnectedHand = false;
                        // The flag is cleared first so that onResume won't reconnect; disConnect
                        // is called only while a link is up.
                        if (mDeviceConnected) {
                            mManager.disConnect();
                        }
                        result.success("succeed");

                    }else if(call.method.equals("start_sport")){
                        // The mode number is passed unchanged to the wearable.
                        int mode = call.<Integer>argument("mode");
                        mManager.setSportMode(mode);
                        result.success("succeed");

                    }else if(call.method.equals("stop_sport")){
                        // Sends two exit commands, with the values 0 and 2, as the wearable API
                        // takes them.
                        mManager.setSportModeExit(0);
                        mManager.setSportModeExit(2);
                        result.success("succeed");

                    }else if(call.method.equals("device_stats")){
                        result.success(mDeviceMac);

                    }else if(call.method.equals("location_start")){
                        // dura takes effect only when initGaodeMap creates a new GaodeEntity; an
                        // entity that already exists keeps the interval it was built with.
                        dura = call.<Integer>argument("dura");
                        sid = call.<String>argument("sid");
                        app_url = call.<String>argument("app_url");
                        // A missing sid becomes "" so that uploads are skipped instead of being
                        // sent with "null" appended to the URL.
                        if(sid==null){
                            sid = "";
                        }
                        // Both privacy calls run before requestLocationPermission, whose grant
                        // path is the only way tracking starts from here.
                        AMapLocationClient.updatePrivacyShow(this,true, true);
                        // 设置是否已经包含高德隐私政策并弹窗展示显示用户查看，如果未包含或者没有通过用户同意，无法进行后续的高德SDK服务
                        AMapLocationClient.updatePrivacyAgree(this,true);
                        requestLocationPermission();
                        // The reply comes before any permission is granted; "succeed" only means
                        // the request began.
                        result.success("succeed");

                    }else if(call.method.equals("location_stop")){
                        // Exceptions from teardown are swallowed so that Dart always gets a reply.
                        try {
                            if(gaodeEntity!=null){
                                NotificationBuildUtil.clearNotification();
                                gaodeEntity.closeServiceAndReceiver();
                                gaodeEntity.closeLocation();
                                // Setting it to null makes the next location_start build a fresh
                                // entity that uses the current dura.
                                gaodeEntity = null;
                            }
                            HashMap<String, Object> data = new HashMap<>();
                            // location_offline is sent even if tracking was never running.
                            data.put("action","location_offline");
                            if (watchEvents != null) {
                                watchEvents.success(data);
                            }
                        }catch (Exception err){
                        }
                        result.success("succeed");
                    }else if(call.method.equals("keepalive_start")){
                        initKeepAlive();
                        result.success("succeed");

                    }else if(call.method.equals("keepalive_stop")){
                        try {
                            if(keepAliveEntity!=null){
                                NotificationBuildUtil.clearNotification();
                                keepAliveEntity.closeServiceAndReceiver();
                                keepAliveEntity = null;
                            }
                        }catch (Exception err){
                        }
                        result.success("succeed");

                    }else if(call.method.equals("request_battery")){
                        // The flag is set before the system prompt opens, because the prompt
                        // pauses this activity and onResume reads the flag on return.
                        isRequestBattery = true;
                        requestIgnoreBatteryOptimizations();
                        result.success("succeed");

                    }else if(call.method.equals("get_battery")){
                        // The answer reaches Dart about one second later as a batteryData call.
                        getIgnoreBatteryOptimizations();
                        result.success("succeed");

                    }else if(call.method.equals("getui_cid")){
                        result.success(((MyApplication) getApplication()).getGTCID());

                    }else if(call.method.equals("sid")){
                        sid = call.<String>argument("sid");
                        result.success("succeed");

                    }
                    else if(call.method.equals("initSDK")){
                        // Must come before any device call, since it creates mManager.
                        initSDK();
                        result.success("succeed");

                    }else if(call.method.equals("initLocation")){
                        initLocation();
                        result.success("succeed");

                    }
                    else {
                        result.notImplemented();
                    }
                }
        );

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds the HTTP client, the wearable manager with its callbacks and the location context, in
     * that order, and then starts the push SDK; calling it again replaces the HTTP client.
     */
    protected void initSDK() {

        initClient();

        initialize();
        initLocation();
        boolean notificationsEnabled = PushManager.getInstance().areNotificationsEnabled(this);
        // The notification settings open only when notifications are currently off.
        if(!notificationsEnabled)PushManager.getInstance().openNotification(this);
        Log.e("###notificationsEnabled","================="+notificationsEnabled);
        /**
         * 初始化，主要完善厂商设置，然后再走initialize
         */
        PushManager.getInstance().preInit(this);

        /**
         * 完成推送SDK的初始化, 以便获取CID
         */
        PushManager.getInstance().initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check so that the state is reported once per request.
        if(isRequestBattery){
            isRequestBattery = false;
            getIgnoreBatteryOptimizations();
        }
        // Calls connect on each resume while the user-requested flag is set and a device was
        // chosen, whether or not the link is up at that moment.
        if(mDeviceConnectedHand && deviceAuto!=null){
            mManager.connect(deviceAuto,true);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops scanning and the link first, tells Dart location went offline, then clears the
        // notification and closes both services before the framework teardown.
        stopScan();
        if (mDeviceConnected) mManager.disConnect();

        HashMap<String, Object> data = new HashMap<>();
        data.put("action","location_offline");
        if (watchEvents != null) {
            watchEvents.success(data);
        }
        NotificationBuildUtil.clearNotification();
        if (gaodeEntity != null) {
            gaodeEntity.closeServiceAndReceiver();
        }
        if (gaodeEntity != null) {
            gaodeEntity.closeLocation();
        }
        gaodeEntity = null;

        if (keepAliveEntity != null) {
            keepAliveEntity.closeServiceAndReceiver();
        }
        keepAliveEntity = null;

        // Dropping the client means any later getClient call builds a new one.
        client = null;

        super.onDestroy();
    }

    protected WearManager mManager;
    /**
     * Registers this activity for five callback sets; every device event handled in this class
     * arrives through these registrations.
     */
    private void initialize() {
        //初始化Manager
        mManager = WearManager.getInstance(this);
        //设置调试模式
        mManager.setDebug(false);
        //设置设备连接回调和心跳数据回调
        mManager.setManagerCallbacks(this);
        //设置运动模式回调
        mManager.addSportModeCallback(this);
        //设置实时运动数据回调
        mManager.addSportsRealTimeDataCallback(this);
        //设置跳绳数据回调
        mManager.addSkippingRopeDataCallback(this);
        //设置温度数据回调
        mManager.addTemperatureCallback(this);

    }

    /**
     * Gives the location library this activity as its context.
     */
    private void initLocation(){
        UtilsContextOfGaode.init(this);
    }

    /**
     * Checks Bluetooth support, then whether Bluetooth is on, then location services, and scans
     * only when all three pass; each failed check shows a message or prompt and returns without
     * scanning, so Dart must call device_scan again.
     */
    private void scanDevice(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 判断蓝牙是否打开，如果关闭，弹窗以请求用户开启
        if(bluetoothAdapter==null) {
            Toast.makeText(this, "当前设备不支持蓝牙", Toast.LENGTH_LONG).show();
            return;
        }else {
            // Turning Bluetooth on needs BLUETOOTH_CONNECT from Android 12 on. The user has to
            // start the scan again after enabling it.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // On Android 12 and later without BLUETOOTH_CONNECT, the enable intent is never
                // launched and only a message is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请开启蓝牙权限", Toast.LENGTH_LONG).show();
                    return;
                }
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                Toast.makeText(this, "请开启蓝牙后再下拉扫描", Toast.LENGTH_LONG).show();
                return ;
            }
        }

        //判断定位是否开启
        if (isLocationEnabled(this)) {
            // A fresh list means indexes from an earlier scan no longer apply.
            devices = new ArrayList<>();
            startScan();
        }else{
            // Choosing OK only opens the location settings screen; it does not start a scan.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.location_permission_title))
                    .setMessage(getString(R.string.location_permission_info))
                    .setPositiveButton("OK", (dialog, which) -> { onEnableLocation(); })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                //获取系统定位模式
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // setting missing: treated as location off
            }
            // Any mode other than off counts as enabled; for example, battery-saving mode still
            // returns true.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        // older systems are assumed to have location enabled
        return true;
    }
    /**
     * Opens this app's details page in the system settings.
     */
    public void onPermissionSettings() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    public void onEnableLocation() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Start scanning, unless a scan is already running.
     */
    private void startScan() {
        if (!isRunning) {
            // A non-zero report delay makes results arrive in batches through onBatchScanResults
            // instead of one at a time; legacy off allows extended advertisements.
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setUseHardwareBatchingIfSupported(false)
                    .setReportDelay(30)
                    .setLegacy(false)
                    .build();
            // With no filter list, every advertiser is reported; name filtering happens in the
            // callback.
            mScanner.startScan(null, settings, mScanCallback);
            // isRunning keeps startScan from starting twice and stopScan from stopping an idle
            // scanner.
            isRunning = true;
        }
    }


    /**
     * An index out of range is ignored here without a message.
     */
    private void connect(int i) {
        if(devices.size()>i){
            deviceAuto = devices.get(i);
            mManager.connect(devices.get(i),true);
        }
    }
    /**
     * Stop scanning.
     */
    private void stopScan() {
        if (isRunning) {
            mScanner.stopScan(mScanCallback);
            isRunning = false;
        }
    }

    private boolean isRunning = false;
    /**
     * Keeps devices whose name starts with XW100 and adds each to devices and to comma-joined name
     * and MAC strings; for example, matches A then B give deviceNames "A,B". Devices with no name
     * are skipped.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            String deviceNames = "";
            String deviceMacs = "";
            for (final ScanResult result : results) {
                final BluetoothDevice device = result.getDevice();
                if(device.getName()!=null && device.getName().startsWith("XW100")){
                    String mac = device.getAddress();
                    devices.add(device);
                    // The empty check keeps a leading comma off the first entry.
                    if("".equals(deviceNames)){
                        deviceNames += device.getName();
                    }else{
                        deviceNames += ","+device.getName();
                    }
                    if("".equals(deviceMacs)){
                        deviceMacs = mac;
                    }else{
                        deviceMacs += ","+mac;
                    }
                }
            }
            // Once any match has been collected, it sends scanData and stops, so normally the
            // first batch with a match ends the scan.
            if(devices.size()>0){
                HashMap<String, Object> data = new HashMap<>();
                data.put("deviceNames",deviceNames);
                data.put("deviceMacs",deviceMacs);
                methodChannel.invokeMethod("scanData",data);
                stopScan();
            }
        }
    };

    private List<LatLng> trackPoints = new ArrayList<>();

    /**
     * Marks the link as up, records its MAC and name, and tells Dart; then it tries a watch upload
     * with the cached values.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.e("##onDeviceConnected", "============");
        mDeviceConnected = true;
        mDeviceMac = device.getAddress();
        mDeviceNames = device.getName();
        final HashMap<String, Object> data = new HashMap<>();
        data.put("action","connected");
        data.put("mac",device.getAddress());
        // Posted to the UI thread because Flutter event sinks are to be used on the platform
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (watchEvents != null) {
                    watchEvents.success(data);
                }
            }
        });
        watchDataUpload();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Log.e("##onDeviceDisconnected", "============");
        mDeviceConnected = false;
        // The manager is closed on every disconnect, before the fields are reset.
        mManager.close();
        // Cleared so that device_stats reports that nothing is connected.
        mDeviceMac = "";
        mDeviceNames = "";
        final HashMap<String, Object> data = new HashMap<>();
        data.put("action","disconnected");
        data.put("mac",device.getAddress());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (watchEvents != null) {
                    watchEvents.success(data);
                }
            }
        });
    }

    @Override
    public void onSportModeReceived(BluetoothDevice bluetoothDevice, boolean enter) {
        //运动模式开启或者退出
    }

    /**
     * Distance is scaled by 1/100 and calories by 1/10 as floats; for example, distance 1234 gives
     * 12.34 and calorie 57 gives 5.7. The log line uses integer division, so it prints 5.
     */
    @Override
    public void onSportRealTimeDataReceived(BluetoothDevice bluetoothDevice, int step, int distance, int calorie, int speed, int cadence, int sportMode, int hour, int minute, int second, int maxOxygenUptake, int numberOfBreaths, int emotion, int pressure, int fatigueIndex) {
        Log.e("##SportReal", String.valueOf(calorie/10));

        HashMap<String, Object> data = new HashMap<>();
        data.put("action","sportData");
        data.put("mac",bluetoothDevice.getAddress());
        data.put("device",bluetoothDevice.getName());
        data.put("step",step);
        data.put("distance",distance/100f);
        data.put("calorie",calorie/10f);
        data.put("speed",speed);
        data.put("cadence",cadence);
        data.put("sportMode",sportMode);
        data.put("hour",hour);
        data.put("minute",minute);
        // The map key is "seconds" while the parameter is second.
        data.put("seconds",second);
        data.put("maxOxygenUptake",maxOxygenUptake);
        data.put("numberOfBreaths",numberOfBreaths);
        data.put("emotion",emotion);
        data.put("pressure",pressure);
        data.put("fatigueIndex",fatigueIndex);
        // The same map goes out twice: as a sportData method call and on the watch stream.
        methodChannel.invokeMethod("sportData",data);
        if (watchEvents != null) {
            watchEvents.success(data);
        }
    }

    @Override
    public void onSkippingRopeDataReceived(BluetoothDevice bluetoothDevice, int i, long todaySkipCount, long currentSkipCount, double currentSkipCalories, long localDate, long localTime) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("action","ropeData");
        data.put("todaySkipCount",todaySkipCount);
        data.put("currentSkipCount",currentSkipCount);
        data.put("currentSkipCalories",currentSkipCalories);
        methodChannel.invokeMethod("ropeData",data);
    }

    /**
     * Forwards the reading, caches the heart rate for uploads, then tries a watch upload.
     */
    @Override
    public void onHeartRateMeasurementReceived(BluetoothDevice device, int heartRate, Boolean contactDetected, Integer energyExpanded, List<Integer> rrIntervals) {
        //心跳数据
        HashMap<String, Object> data = new HashMap<>();
        data.put("action","heartData");
        data.put("mac",device.getAddress());
        data.put("heartRate",heartRate);
        data.put("contactDetected",contactDetected);
        data.put("energyExpanded",energyExpanded);
        methodChannel.invokeMethod("heartData",data);
        dHeart = heartRate;
        if (watchEvents != null) {
            watchEvents.success(data);
        }
        // watchDataUpload ignores calls within a minute of the last upload, so most readings are
        // not posted.
        watchDataUpload();
    }

    /**
     * Daily totals use the same 1/100 and 1/10 scaling as the real-time data; they go only to the
     * watch stream, and the step count is cached.
     */
    @Override
    public void onSportReceived(BluetoothDevice device, int step, int distance, int calorie) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("action","sportTodayData");
        data.put("mac",device.getAddress());
        data.put("step",step);
        data.put("distance",distance/100f);
        data.put("calorie",calorie/10f);
        dStep = step;
        if (watchEvents != null) {
            watchEvents.success(data);
        }
        watchDataUpload();
    }

    /**
     * Only the body temperature is cached as dHeat for uploads; the environment and wrist values
     * are only forwarded.
     */
    @Override
    public void onTemperatureReceived(BluetoothDevice device, float environment, float wrist, float bodyTemperature) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("action","temperatureData");
        data.put("mac",device.getAddress());
        data.put("environment",environment);
        data.put("wrist",wrist);
        data.put("body",bodyTemperature);
        dHeat = bodyTemperature;
        if (watchEvents != null) {
            watchEvents.success(data);
        }
        watchDataUpload();
    }

    /**
     * Asks for fine location; when granted, Android 10 and later go on to request background
     * location, while older versions start tracking at once. A denial only shows a message, so
     * tracking stays off until location_start is called again.
     */
    private void requestLocationPermission(){
        Log.e(TAG,"#######requestLocationPermission#####");
        new RxPermissions(this).requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(permission -> {
                    if (permission.granted) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    requestBackgroundLocationPermission();
                                }else{
                                    initGaodeMap();
                                }
                            }
                        });
                    }else{
                        if(permission.shouldShowRequestPermissionRationale){
                            if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(MainActivity.this, "请开启定位权限", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(MainActivity.this, "请开启定位权限", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * When granted, starts tracking; on a denial with the rationale flag set, it checks again and
     * still starts tracking if the permission turns out to be held.
     */
    private void requestBackgroundLocationPermission(){
        Log.e(TAG,"#######requestBackgroundLocationPermission#####");
        new RxPermissions(this).requestEach(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .subscribe(permission -> {
                    if (permission.granted) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initGaodeMap();
                            }
                        });
                    }else{
                        if(permission.shouldShowRequestPermissionRationale){
                            if(ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                                Toast.makeText(MainActivity.this, "请始终允许定位，否则应用退到后台或手机锁屏后无法记录运动信息", Toast.LENGTH_LONG).show();
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initGaodeMap();
                                    }
                                });
                            }

                        }else{
                            Toast.makeText(MainActivity.this, "请始终允许定位，否则应用退到后台或手机锁屏后无法记录运动信息", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    /**
     * On first use, creates the entity with dura and this activity as the location listener; later
     * calls reuse it with its original interval and restart location by closing and then starting
     * it. Both paths build the notification before startLocation and send location_online
     * afterwards.
     */
    protected void initGaodeMap() {
        if (gaodeEntity == null) {
            gaodeEntity = new GaodeEntity(this, MainActivity.class, R.mipmap.ic_launcher, dura);
            gaodeEntity.setLocationListen(this);
            // The notification is kept in a static field of GaodeEntity rather than on this
            // instance.
            GaodeEntity.notification = gaodeEntity.createNotification("00:00:00", "0");
            gaodeEntity.startLocation();
            gaodeEntity.registerReceiverAndPower();
        } else {
            GaodeEntity.notification = gaodeEntity.createNotification("00:00:00", "0");
            gaodeEntity.closeLocation();
            gaodeEntity.startLocation();
            gaodeEntity.registerReceiverAndPower();
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("action","location_online");
        if (watchEvents != null) {
            watchEvents.success(data);
        }

    }

    /**
     * Same pattern as initGaodeMap without location: the entity is created once, and each call
     * rebuilds the static notification and registers again.
     */
    protected void initKeepAlive(){
        if(keepAliveEntity==null){
            keepAliveEntity = new KeepAliveEntity(this,MainActivity.class,R.mipmap.ic_launcher);
            KeepAliveEntity.notification = keepAliveEntity.createNotification("00:00:00", "0");
            keepAliveEntity.registerReceiverAndPower();
        }else{
            KeepAliveEntity.notification = keepAliveEntity.createNotification("00:00:00", "0");
            keepAliveEntity.registerReceiverAndPower();
        }
        Log.i("###initKeepAlive","------------------------");
    }

    /**
     * 10-second connect timeout; the other timeouts keep the builder defaults.
     */
    public void initClient(){
        client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
    }
    public OkHttpClient getClient(){
        if(client==null)initClient();
        return client;
    }

    private LatLng currentLatLng;
    private LatLng lastLatLng;
    /**
     * For a successful fix with accuracy of at most 100 m, gathers position, quality-report data
     * and the cached wearable values, refreshes the notification with the elapsed time, and posts
     * to app_url plus sid when a sid is set. A fix with an error code only shows a toast.
     */
    @Override
    public void getCurrentGaodeLocation(AMapLocation location) {

        Map<String, String> params = new HashMap<>();
        if (location.getErrorCode() == 0) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // fixes less accurate than 100 m are dropped
            if(location.getAccuracy() > 100.0f){
                return;
            }
            lastLatLng = currentLatLng;

            params.put("lat",""+location.getLatitude());
            params.put("lng",""+location.getLongitude());
            params.put("address",""+location.getAddress());
            params.put("speed",""+location.getSpeed());
            params.put("accuracy",""+location.getAccuracy());
            Log.i("###locationData","lat="+location.getLatitude()+",lng="+location.getLongitude());
            // Wifi availability is sent as one of two text labels rather than as a boolean.
            params.put("wifi",location.getLocationQualityReport().isWifiAble()?"开启":"关闭");
            params.put("gps",gaodeEntity.getGPSStatusString(location.getLocationQualityReport().getGPSStatus()));
            params.put("satellites",""+location.getLocationQualityReport().getGPSSatellites());
            params.put("heart",""+dHeart);
            params.put("step",""+dStep);
            params.put("heat",""+dHeat);

            // Both callbacks are empty, so server replies and network failures are ignored.
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException
                {
                }
            };
            // Formats elapsed seconds as hh:mm:ss; for example, 3725 gives 3725/3600 = 1, 3725/60
            // % 60 = 2 and 3725 % 60 = 5, so "01:02:05".
            GaodeEntity.notification = gaodeEntity.createNotification(String.format("%02d:%02d:%02d", gaodeEntity.seconds / 3600, gaodeEntity.seconds / 60 % 60, gaodeEntity.seconds % 60), "");
            // The notification is refreshed even when no sid is set; only the post is skipped.
            if("".equals(sid)){
                return;
            }
            MyHttpClient.sendAsyncPost(getClient(),app_url+sid,callback,params);

        }else{
            params.put("errCode",""+location.getErrorCode());
            params.put("errInfo",""+location.getErrorInfo());
            params.put("errDetail",""+location.getLocationDetail());
            Toast.makeText(this,location.getErrorCode()+location.getErrorInfo(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 获取电池优化信息
     */
    private void getIgnoreBatteryOptimizations() {
        // The check runs after a 1000 ms delay on a Handler bound to the calling thread's looper;
        // below API 23, no batteryData is sent at all.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String packageName = getPackageName();
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    HashMap<String, Object> data = new HashMap<>();
                    if (!pm.isIgnoringBatteryOptimizations(packageName)){
                        Log.e("MyActivity","未允许");
                        data.put("isBatteryOpt","no");
                    }else{
                        Log.e("MyActivity","已允许");
                        data.put("isBatteryOpt","yes");
                    }
                    methodChannel.invokeMethod("batteryData",data);
                }
            }
        },1000);
    }

    /**
     * 请求电池优化
     */
    private void requestIgnoreBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The system prompt opens only when the app is not already exempt; the result is read
            // later through get_battery or onResume.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    // uploads watch data at most once a minute, and only once a session id is set
    private void watchDataUpload() {
        // For example, with the last upload at 100000 ms, a call at 130000 gives 70000 < 100000
        // and is skipped, while a call at 161000 gives 101000 and goes through.
        if((System.currentTimeMillis()-(60*1000))<upload_watch_tim){
            return;
        }
        if("".equals(sid)){
            return;
        }
        // The timestamp is set only when a post is actually sent, so calls made while sid is empty
        // do not start the one-minute wait.
        upload_watch_tim = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("heart",""+dHeart);
        params.put("step",""+dStep);
        params.put("heat",""+dHeat);

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
            }
        };

        MyHttpClient.sendAsyncPost(getClient(),app_watch_url+sid,callback,params);

    }

}
