/*
 * Hosts Flutter content using FlutterActivity's inherited behavior, adding no overrides.
 */
package com.iot.vmax;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
