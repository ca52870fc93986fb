/*
 * Stand-in for the Flutter engine's FlutterFragmentActivity (the engine can't be had here): a
 * FragmentActivity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine,
 * as Flutter does. No Dart code runs; the engine's messenger is the Flutter side of the channels.
 */
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
