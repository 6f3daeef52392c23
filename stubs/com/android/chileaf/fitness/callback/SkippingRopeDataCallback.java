// Stand-in for the ChiLeaf watch SDK (not on Maven Central): the skipping rope data callback.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface SkippingRopeDataCallback {
    void onSkippingRopeDataReceived(BluetoothDevice device, int mode, long todaySkipCount, long currentSkipCount, double currentSkipCalories, long localDate, long localTime);
}
