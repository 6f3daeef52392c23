// Stand-in for Flutter's BinaryMessenger: it joins the Java side and the Dart side of each channel
// by name, in the same process and without encoding. The Dart side is played by whoever holds it
// (the start command, tests) through the methods marked "Dart side".
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
    final Map<String, BiConsumer<String, Object>> dartHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Dart side: calls a method on the Java side of a channel. */
    public void invokeJava(String channel, String method, Object arguments, MethodChannel.Result result) {
        javaHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart side: listens on a stream. */
    public void listen(String channel, EventChannel.EventSink events) {
        // The arguments are always null here; Flutter passes whatever the Dart side gave the
        // stream.
        streamHandlers.get(channel).onListen(null, events);
    }

    /** Dart side: receives the methods that Java invokes on a channel, with their arguments. */
    public void setDartHandler(String channel, BiConsumer<String, Object> handler) {
        dartHandlers.put(channel, handler);
    }
}
