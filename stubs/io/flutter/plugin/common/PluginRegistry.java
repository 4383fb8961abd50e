// Stand-in for the older Flutter embedding's plugin registry, whose registrar hands a plugin the
// messenger and the activity.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Activity activity();
    }
}
