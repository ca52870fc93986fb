/*
 * Stand-in for Flutter's DartExecutor. Its messenger is the Flutter side of every channel: send
 * hands a call from Dart to the channel's handler and gives back what the handler answers, and
 * each invokeMethod that native code makes is passed on to the listener in dart. No codec is used:
 * values cross as Java objects.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  /** What the Dart side hears of native code: each invokeMethod on any channel. */
  public interface Listener {
    void onInvoke(String channel, String method, Object arguments);
  }

  public static Listener dart = (channel, method, arguments) -> {};

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void invokeMethod(String channel, String method, Object arguments) {
    dart.onInvoke(channel, method, arguments);
  }

  /** A call from Dart; nothing happens while no handler is installed on the channel. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler != null) handler.onMethodCall(call, result);
  }
}
