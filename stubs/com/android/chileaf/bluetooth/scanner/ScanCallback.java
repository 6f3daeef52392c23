// Replacement for the ChiLeaf SDK's scan callback (not on Maven Central): results come in batches.
package com.android.chileaf.bluetooth.scanner;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class ScanCallback {
    public abstract void onBatchScanResults(@NonNull List<ScanResult> results);
}
