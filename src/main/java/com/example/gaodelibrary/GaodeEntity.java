/*
 * Adds an AMap location client to the keep-alive machinery and reports each fix to a single
 * listener. startLocation records a start time and builds a high-accuracy client with an interval
 * of dura seconds. On every fix, the client's callback first updates seconds, then hands the
 * location on. closeLocation stops and destroys that client. Callers read the public seconds field
 * to show elapsed time. getGPSStatusString turns a quality-report GPS status into a display label.
 */
package com.example.gaodelibrary;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationQualityReport;

/**
 * Keeps the app running as KeepAliveEntity does, and locates every dura seconds with AMap.
 */
public class GaodeEntity extends KeepAliveEntity {

    // seconds elapsed since startLocation, as of the last fix
    public long seconds;
    /**
     * Interval between fixes, in seconds: a dura of 60 becomes setInterval(60000).
     */
    private final int dura;
    private long startTime;
    private OnGaodeLibraryListen.LocationListen listen;
    private AMapLocationClient client;

    public GaodeEntity(Context context, Class<?> activity, int icon, int dura) {
        super(context, activity, icon);
        this.dura = dura;
    }

    public void setLocationListen(OnGaodeLibraryListen.LocationListen listen) {
        this.listen = listen;
    }

    public void startLocation() {
        startTime = SystemClock.elapsedRealtime();
        // Resets the elapsed count so a value from an earlier run is not shown before the first
        // new fix.
        seconds = 0;
        try {
            client = new AMapLocationClient(context);
        } catch (Exception e) {
            Log.e("GaodeEntity", "AMapLocationClient", e);
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The long literal keeps the multiplication in long arithmetic, so a large dura cannot
        // overflow int.
        option.setInterval(dura * 1000L);
        client.setLocationOption(option);
        client.setLocationListener(location -> {
            // elapsedRealtime does not jump with wall-clock changes, and the integer division
            // truncates: 3725.9 s since the start gives 3725.
            seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            // setLocationListen must have been called before the first fix arrives, since listen
            // is used here without a check.
            listen.getCurrentGaodeLocation(location);
        });
        client.startLocation();
    }

    public void closeLocation() {
        // Clearing client means a second call, or a call after a failed start, does nothing.
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }

    public String getGPSStatusString(int status) {
        switch (status) {
            case AMapLocationQualityReport.GPS_STATUS_OK:
                return "GPS正常";
            case AMapLocationQualityReport.GPS_STATUS_NOGPSPROVIDER:
                return "没有GPS";
            case AMapLocationQualityReport.GPS_STATUS_OFF:
                return "GPS关闭";
            case AMapLocationQualityReport.GPS_STATUS_MODE_SAVING:
                return "省电模式";
            case AMapLocationQualityReport.GPS_STATUS_NOGPSPERMISSION:
                return "没有GPS权限";
            // Any status not listed gives an empty label.
            default:
                return "";
        }
    }
}
