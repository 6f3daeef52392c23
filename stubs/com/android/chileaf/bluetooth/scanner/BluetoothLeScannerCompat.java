// Replacement for the ChiLeaf SDK's scanner (not on Maven Central): it hands each scan on to the
// framework's BluetoothLeScanner and gives its results to the callback as batches.
package com.android.chileaf.bluetooth.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeScannerCompat {
    private static final BluetoothLeScannerCompat instance = new BluetoothLeScannerCompat();
    private final Map<ScanCallback, android.bluetooth.le.ScanCallback> running = new HashMap<>();

    public static BluetoothLeScannerCompat getScanner() {
        return instance;
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        android.bluetooth.le.ScanCallback frameworkCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                onBatchScanResults(Collections.singletonList(result));
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                List<ScanResult> batch = new ArrayList<>();
                for (android.bluetooth.le.ScanResult result : results) {
                    batch.add(new ScanResult(result.getDevice()));
                }
                callback.onBatchScanResults(batch);
            }
        };
        running.put(callback, frameworkCallback);
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(filters, settings.settings, frameworkCallback);
    }

    public void stopScan(ScanCallback callback) {
        android.bluetooth.le.ScanCallback frameworkCallback = running.remove(callback);
        if (frameworkCallback != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(frameworkCallback);
        }
    }
}
