// Replacement for the ChiLeaf SDK's scan result (not on Maven Central): the device found.
package com.android.chileaf.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

public class ScanResult {
    private final BluetoothDevice device;

    public ScanResult(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
