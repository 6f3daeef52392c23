// Stand-in for the ChiLeaf watch SDK's manager and the watch behind it (the SDK is not on Maven
// Central and no watch is here): connect and disConnect report at once to the manager callbacks,
// the sport mode commands are kept in `commands`, and readings come from whoever plays the watch,
// through the callbacks registered here.
package com.android.chileaf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.android.chileaf.fitness.callback.SkippingRopeDataCallback;
import com.android.chileaf.fitness.callback.SportModeCallback;
import com.android.chileaf.fitness.callback.SportsRealTimeDataCallback;
import com.android.chileaf.fitness.callback.TemperatureCallback;
import com.android.chileaf.fitness.callback.WearManagerCallbacks;

import java.util.ArrayList;
import java.util.List;

public class WearManager {
    private static WearManager instance;
    private final Context context;
    private BluetoothDevice device;
    public WearManagerCallbacks managerCallbacks;
    public final List<SportModeCallback> sportModeCallbacks = new ArrayList<>();
    public final List<SportsRealTimeDataCallback> sportsRealTimeDataCallbacks = new ArrayList<>();
    public final List<SkippingRopeDataCallback> skippingRopeDataCallbacks = new ArrayList<>();
    public final List<TemperatureCallback> temperatureCallbacks = new ArrayList<>();
    public final List<String> commands = new ArrayList<>();

    private WearManager(Context context) {
        this.context = context;
    }

    /** One manager for each application. */
    public static synchronized WearManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WearManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setDebug(boolean debug) {
    }

    public void setManagerCallbacks(WearManagerCallbacks callbacks) {
        managerCallbacks = callbacks;
    }

    public void addSportModeCallback(SportModeCallback callback) {
        sportModeCallbacks.add(callback);
    }

    public void addSportsRealTimeDataCallback(SportsRealTimeDataCallback callback) {
        sportsRealTimeDataCallbacks.add(callback);
    }

    public void addSkippingRopeDataCallback(SkippingRopeDataCallback callback) {
        skippingRopeDataCallbacks.add(callback);
    }

    public void addTemperatureCallback(TemperatureCallback callback) {
        temperatureCallbacks.add(callback);
    }

    public void connect(BluetoothDevice device, boolean autoConnect) {
        this.device = device;
        managerCallbacks.onDeviceConnected(device);
    }

    public void disConnect() {
        if (device != null) {
            managerCallbacks.onDeviceDisconnected(device);
        }
    }

    public void close() {
        device = null;
    }

    public void setSportMode(int mode) {
        commands.add("setSportMode " + mode);
    }

    public void setSportModeExit(int mode) {
        commands.add("setSportModeExit " + mode);
    }
}
