// Stand-in for the ChiLeaf watch SDK (not on Maven Central): the temperature callback.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface TemperatureCallback {
    void onTemperatureReceived(BluetoothDevice device, float environment, float wrist, float bodyTemperature);
}
