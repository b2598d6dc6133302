/*
 * The kit's log: debug lines only while the debug build flag is on, errors always.
 */
package com.facebook.biddingkit.logging;

import android.util.Log;

public class BkLog {

  public static void d(String tag, String msg) {
    if (Logging.isDebugBuild()) {
      Log.d(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable throwable) {
    Log.e(tag, msg, throwable);
  }
}
