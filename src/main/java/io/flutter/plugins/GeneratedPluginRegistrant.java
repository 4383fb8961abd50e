package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's plugins to the engine that FlutterActivity creates.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.norvoria.ble_plugin.BlePlugin());
    }
}
