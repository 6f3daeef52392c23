// Stand-in for the ChiLeaf watch SDK (not on Maven Central): the sport mode callback.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface SportModeCallback {
    void onSportModeReceived(BluetoothDevice device, boolean enter);
}
