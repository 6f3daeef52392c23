// Stand-in for the ChiLeaf watch SDK (not on Maven Central): the callbacks for the watch's
// connection, heart rate and today's totals, with the methods the app overrides.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface WearManagerCallbacks {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onHeartRateMeasurementReceived(BluetoothDevice device, int heartRate, Boolean contactDetected, Integer energyExpanded, List<Integer> rrIntervals);

    void onSportReceived(BluetoothDevice device, int step, int distance, int calorie);
}
