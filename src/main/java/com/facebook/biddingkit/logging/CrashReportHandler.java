/*
 * Saves an uncaught crash thrown from the kit's classes as an event, then hands the crash on to
 * the handler that was installed before.
 */
package com.facebook.biddingkit.logging;

import org.json.JSONObject;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {

  private static final String TAG = "CrashReportHandler";
  private static final String KIT_PACKAGE = "com.facebook.biddingkit";

  private final Thread.UncaughtExceptionHandler mPreviousHandler;

  private CrashReportHandler(Thread.UncaughtExceptionHandler previousHandler) {
    mPreviousHandler = previousHandler;
  }

  /**
   * Keeps the default handler in place at the time of the call as mPreviousHandler, so every crash
   * still reaches it after being saved.
   */
  static void initialize() {
    Thread.setDefaultUncaughtExceptionHandler(
        new CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler()));
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    // A failure to save is only logged, so the crash is still passed on below.
    try {
      if (isFromKit(throwable)) {
        EventLogDatabaseAdapter.insert(
            new JSONObject().put("crash", EventLogUtils.throwableToString(throwable)).toString());
      }
    } catch (Exception e) {
      BkLog.e(TAG, "Failed to save crash", e);
    }
    // Runs for every crash, from the kit or not; with no earlier handler the crash goes no further
    // here.
    if (mPreviousHandler != null) {
      mPreviousHandler.uncaughtException(thread, throwable);
    }
  }

  /**
   * Walks the whole cause chain, so an app exception wrapping one thrown inside the kit still
   * counts. A class name that merely starts with the package prefix is enough.
   */
  private static boolean isFromKit(Throwable throwable) {
    for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
      for (StackTraceElement element : cause.getStackTrace()) {
        if (element.getClassName().startsWith(KIT_PACKAGE)) {
          return true;
        }
      }
    }
    return false;
  }
}
