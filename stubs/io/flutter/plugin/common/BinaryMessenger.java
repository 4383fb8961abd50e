// Stand-in for the Flutter engine's messenger between Dart and the platform (see FlutterEngine).
// It carries method calls as Java objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Plays the Dart side: hands the call to the channel's handler, or answers not implemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
