/*
 * Logs any value, with null written as "null", at error level under a fixed tag.
 */
package com.renredor.flutter_hcdk.utils;

import android.util.Log;

public final class LogUtils {

  private LogUtils() {
  }

  public static void error(Object err) {
    Log.e("LogUtils", String.valueOf(err));
  }
}
