// Stand-in for Flutter's BinaryMessenger: with no codec, a channel's handler takes method calls as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
