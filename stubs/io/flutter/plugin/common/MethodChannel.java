// Stand-in for Flutter's MethodChannel, over the in-process BinaryMessenger stand-in.
package io.flutter.plugin.common;

import java.util.function.BiConsumer;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.javaHandlers.put(name, handler);
    }

    /** Hands the call to the Dart side's handler, if Dart has one; no reply is awaited. */
    public void invokeMethod(String method, Object arguments) {
        BiConsumer<String, Object> handler = messenger.dartHandlers.get(name);
        if (handler != null) {
            handler.accept(method, arguments);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(code, message, details); this one has only success and
     * notImplemented.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
