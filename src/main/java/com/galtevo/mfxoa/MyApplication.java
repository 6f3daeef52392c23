/*
 * Application class that holds the sink of the global Flutter stream, so components without the
 * activity, such as PushService, can send to Dart. It also returns the push client id.
 */
package com.galtevo.mfxoa;

import android.app.Application;

import com.igexin.sdk.PushManager;

import io.flutter.plugin.common.EventChannel;

public class MyApplication extends Application {

    // Sink of the com.galtevo.mfxoa/global stream, set when Dart listens on it.
    private EventChannel.EventSink events;

    public void setEvents(EventChannel.EventSink events) {
        this.events = events;
    }

    public EventChannel.EventSink getEvents() {
        return events;
    }

    public String getGTCID() {
        // Whatever PushManager holds for this context; the tests expect it to be non-null once
        // initSDK has run.
        return PushManager.getInstance().getClientid(this);
    }
}
