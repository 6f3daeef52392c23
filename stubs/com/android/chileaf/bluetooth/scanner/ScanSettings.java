// Replacement for the ChiLeaf SDK's scan settings (not on Maven Central), built into the
// framework's. Without hardware batching the framework reports each result at once, and the
// scanner hands each on as a batch of one.
package com.android.chileaf.bluetooth.scanner;

public class ScanSettings {
    public static final int SCAN_MODE_LOW_LATENCY = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
    final android.bluetooth.le.ScanSettings settings;

    private ScanSettings(android.bluetooth.le.ScanSettings settings) {
        this.settings = settings;
    }

    public static class Builder {
        private int scanMode = android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        private boolean useHardwareBatching = true;
        private long reportDelay;
        private boolean legacy = true;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setUseHardwareBatchingIfSupported(boolean use) {
            useHardwareBatching = use;
            return this;
        }

        public Builder setReportDelay(long reportDelayMillis) {
            reportDelay = reportDelayMillis;
            return this;
        }

        public Builder setLegacy(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(new android.bluetooth.le.ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .setReportDelay(useHardwareBatching ? reportDelay : 0)
                    .setLegacy(legacy)
                    .build());
        }
    }
}
