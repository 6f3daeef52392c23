// Stand-in for the Flutter engine's host activity (the real engine is not on Maven Central):
// onCreate makes the engine and lets the subclass configure it, as the real activity does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * This is empty here, whereas Flutter's FlutterActivity registers the generated plugins on the
     * engine.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }
}
