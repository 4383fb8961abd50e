// Stand-in for the Flutter embedding's FlutterActivity: the Flutter engine is the host of this
// app and no registry serves it. It makes the engine, registers the app's plugins, attaches them
// to this activity and detaches them again, as the host does; it runs no Dart.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the app's plugins could not be registered", e);
        }
        flutterEngine.attachToActivity(this);
        setContentView(new FlutterView(this));
    }

    @Override
    protected void onDestroy() {
        if (isChangingConfigurations()) {
            flutterEngine.detachFromActivityForConfigChanges();
        } else {
            flutterEngine.detachFromActivity();
        }
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
