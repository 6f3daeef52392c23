/*
 * Wraps each push payload received by the push SDK's intent service into a map with action
 * "pushData". The map goes through the application's global event sink.
 */
package com.galtevo.mfxoa;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import io.flutter.plugin.common.EventChannel;

/**
 * Receives push messages and sends each payload to Dart on the global stream.
 */
public class PushService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("action","pushData");
        // The payload bytes are decoded as UTF-8, so a JSON body arrives in Dart as text.
        data.put("payload",new String(message.getPayload(), StandardCharsets.UTF_8));
        EventChannel.EventSink events = ((MyApplication) getApplication()).getEvents();
        // If Dart is not listening on the global stream yet, the message is dropped; nothing is
        // queued for later.
        if (events != null) {
            events.success(data);
        }
    }
}
