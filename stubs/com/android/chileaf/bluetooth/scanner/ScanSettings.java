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
        private final android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();
        private boolean useHardwareBatching = true;
        private long reportDelay;

        public Builder setScanMode(int scanMode) {
            builder.setScanMode(scanMode);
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
            builder.setLegacy(legacy);
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(builder.setReportDelay(useHardwareBatching ? reportDelay : 0).build());
        }
    }
}
