/*
 * Stand-in for the Flutter engine's BinaryMessenger: with no codec and no Dart side, messages are
 * MethodCall objects handed to the handler set for their channel.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers call to the channel's handler; a channel with none answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
