// Stand-in for the Flutter engine, the host of this app. It keeps the app's plugins, hands them
// the engine's messenger and the activity, and dispatches the method calls that the Dart UI would
// send, through getDartExecutor(), to the handler registered on their channel. It runs no Dart and
// has no codec: calls and answers pass as Java objects.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final BinaryMessenger dartExecutor = new BinaryMessenger() {
        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result result) {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        }
    };
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private boolean waitingForReattachment;

    /**
     * The context goes unused in this stub; the real engine uses it to load Flutter's native code.
     */
    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(dartExecutor);
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return this;
    }

    @Override
    public void add(FlutterPlugin plugin) {
        // Here a class added twice is replaced and attached again, where the real registry warns
        // and keeps the first; nor is a plugin added while an activity is attached given that
        // activity.
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    private List<ActivityAware> activityAwarePlugins() {
        List<ActivityAware> aware = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                aware.add((ActivityAware) plugin);
            }
        }
        return aware;
    }

    public void attachToActivity(Activity activity) {
        for (ActivityAware plugin : activityAwarePlugins()) {
            if (waitingForReattachment) {
                plugin.onReattachedToActivityForConfigChanges(() -> activity);
            } else {
                plugin.onAttachedToActivity(() -> activity);
            }
        }
        waitingForReattachment = false;
    }

    public void detachFromActivityForConfigChanges() {
        waitingForReattachment = true;
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivityForConfigChanges();
        }
    }

    public void detachFromActivity() {
        for (ActivityAware plugin : activityAwarePlugins()) {
            plugin.onDetachedFromActivity();
        }
    }

    /** Detaches every plugin from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
