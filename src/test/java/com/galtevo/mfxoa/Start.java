/*
 * Plays the Dart side of the app under Robolectric. The constructor launches the launcher
 * activity, takes the Flutter engine's messenger, and records every event on the watch and global
 * streams and every invocation on native_channel in lists, in arrival order. call sends a method
 * with key and value arguments and returns the reply. main passes command-line calls to the Run
 * test through a system property and exits with the test result.
 */
package com.galtevo.mfxoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start command, and the Dart side that the tests play: launches the launcher activity under
 * Robolectric as Android does (MyApplication first, from the manifest), listens on both streams,
 * takes what Java invokes on Dart and makes the calls it is given, each a method name and maybe its
 * arguments as one JSON object: 'device_connect {"sid":"s1","devicei":0}'.
 */
public class Start {
    /**
     * Compared by identity in tests, so the string content itself is never relied on.
     */
    public static final Object NOT_IMPLEMENTED = "not implemented";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Filled in arrival order, so tests can assert on an index, for example watchEvents.get(1)
     * after a stop.
     */
    public final List<Object> watchEvents = new ArrayList<>(), globalEvents = new ArrayList<>(), invoked = new ArrayList<>();
    private final BinaryMessenger messenger;
    private final boolean print;

    @SuppressWarnings("unchecked")
    public Start(boolean print) throws ClassNotFoundException {
        this.print = print;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the activity the manifest marks as launcher
        // is used; setup runs create, start and resume.
        controller = Robolectric.buildActivity((Class<MainActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen("com.galtevo.mfxoa/watch", event -> record(watchEvents, "event on watch: ", event));
        messenger.listen("com.galtevo.mfxoa/global", event -> record(globalEvents, "event on global: ", event));
        messenger.setDartHandler("native_channel", (method, arguments) -> record(invoked, "invoked on Dart: " + method + " ", arguments));
    }

    private void record(List<Object> list, String what, Object value) {
        list.add(value);
        show(what + value);
    }

    private void show(String line) {
        if (print) {
            System.out.println(line);
        }
    }

    /** Calls method on native_channel with the given keys and values; gives the reply. */
    public Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments go in as key and value pairs; an odd count throws at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array lets the anonymous Result store the reply. It is read right after
        // invokeJava returns, so a reply delivered later is not returned and the call gives null.
        Object[] reply = {null};
        messenger.invokeJava("native_channel", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        show(method + " answers: " + reply[0]);
        return reply[0];
    }

    public static void main(String[] calls) {
        // Robolectric tests run through JUnit, so the calls reach Run through a system property,
        // one per line.
        System.setProperty("start.calls", String.join("\n", calls));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 0 only when the run succeeded, so scripts can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication(); // the user grants what the manifest asks
            // Grants every permission the manifest requests, so no permission dialog interrupts
            // the calls.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Start dart = new Start(true);
            for (String call : System.getProperty("start.calls").split("\n")) {
                // Splits at the first space: 'device_connect {"sid":"s1","devicei":0}' gives the
                // method device_connect and the arguments sid, s1, devicei, 0, in whatever order
                // JSONObject returns the keys.
                String[] parts = call.split(" ", 2);
                List<Object> arguments = new ArrayList<>();
                JSONObject json = new JSONObject(parts.length > 1 ? parts[1] : "{}");
                json.keys().forEachRemaining(key -> arguments.addAll(List.of(key, json.opt(key))));
                try {
                    // An empty line, which is also what no arguments at all produce, makes no call
                    // but still idles.
                    if (!call.isEmpty()) {
                        dart.call(parts[0], arguments.toArray());
                    }
                } catch (RuntimeException e) { // Flutter answers Dart with an error
                    System.out.println(parts[0] + " fails: " + e);
                }
                // Two simulated seconds after each call let delayed work, such as one-second
                // battery reports, run before the next call.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            // Destroying the activity runs its teardown, so a run ends with everything stopped.
            dart.controller.pause().stop().destroy();
        }
    }
}
