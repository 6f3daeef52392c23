/*
 * Callback contract through which GaodeEntity passes each AMap fix to its owner.
 */
package com.example.gaodelibrary;

import com.amap.api.location.AMapLocation;

public interface OnGaodeLibraryListen {

    interface LocationListen {
        void getCurrentGaodeLocation(AMapLocation location);
    }
}
