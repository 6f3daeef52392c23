// Stand-in for the ChiLeaf watch SDK (not on Maven Central): the real-time sport data callback.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface SportsRealTimeDataCallback {
    void onSportRealTimeDataReceived(BluetoothDevice device, int step, int distance, int calorie, int speed, int cadence, int sportMode, int hour, int minute, int second, int maxOxygenUptake, int numberOfBreaths, int emotion, int pressure, int fatigueIndex);
}
