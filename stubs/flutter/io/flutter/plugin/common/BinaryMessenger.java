/*
 * Stand-in for Flutter's BinaryMessenger, without the byte codec: what a MethodChannel needs of
 * the engine (see DartExecutor).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void invokeMethod(String channel, String method, Object arguments);
}
