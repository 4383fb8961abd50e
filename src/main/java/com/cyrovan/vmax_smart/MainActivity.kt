/*
 * Android entry activity that hosts Flutter, adding no overrides to FlutterActivity.
 */
package com.cyrovan.vmax_smart

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
