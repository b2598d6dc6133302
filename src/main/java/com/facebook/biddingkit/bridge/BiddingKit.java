/*
 * Holds process-wide BiddingKit state in static fields: the application context, the configuration
 * JSON, the debug flag and the auction timeout. init must run first, because other code reads the
 * context through getAppContext, which returns null until then. The setters and getters for the
 * flag and the timeout share the class lock with init. The context and configuration are volatile
 * and are read without locking.
 */
package com.facebook.biddingkit.bridge;

import android.content.Context;

import com.facebook.biddingkit.logging.Logging;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.facebook.biddingkit.utils.Utils;

/**
 * BiddingKit entry point.
 */
public class BiddingKit {

  /**
   * Timeout used until setGlobalTimeoutMs is called, in milliseconds (10 seconds).
   */
  static final int DEFAULT_TIMEOUT_MS = 10000;

  private static volatile Context sAppContext;

  private static volatile String sConfiguration;

  private static boolean sDebugBuild;

  private static int sGlobalTimeoutMs = DEFAULT_TIMEOUT_MS;

  /**
   * Guards init so that only the first successful call takes effect.
   */
  private static boolean initialized;

  /**
   * Initializes BiddingKit. This must be called before any other method.
   *
   * @param context Application context. Cannot be null.
   */
  public static synchronized void init(final Context context) {
    init(context, "");
  }

  /**
   * Initializes BiddingKit with a configuration. This must be called before any other method.
   *
   * @param context       Application context. Cannot be null.
   * @param configuration Configuration information used for configuring Bidders. This should be a
   *                      JSON consisting of the configuration information by Bidder name e.g.
   *                      "{ "chartboost" : { "bid_url" : "http://bid_url" } }".
   */
  public static synchronized void init(
      final Context context, final String configuration) {
    // Later calls are ignored entirely, so a second init with a different configuration does not
    // replace the first one.
    if (!initialized) {
      // The null check sits inside the guard, so a null context only throws while BiddingKit is
      // not yet initialized.
      if (context == null) {
        throw new IllegalArgumentException("Missing Context");
      }
      // Keeps the application context rather than the context passed in, so an activity passed
      // here is not retained.
      sAppContext = context.getApplicationContext();
      initialized = true;
      sConfiguration = configuration;
      // Handling the logging initialisation in the background.
      MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          Logging.initialize(context, Utils.getIdfa(context),
              BiddingKitSdkVersion.BUILD, configuration);
        }
      });
    }
  }

  /**
   * Set if this is a debug build. Useful for gaining additional visibility on the Bidders running
   * in a staging or qa based app.
   *
   * @param debugBuild true if you want debug messaging on, false otherwise.
   */
  public static synchronized void setDebugBuild(final boolean debugBuild) {
    sDebugBuild = debugBuild;

    Logging.setDebugBuild(debugBuild);
  }

  /**
   * @return debug flag value.
   */
  public static synchronized boolean isDebugBuild() {
    return sDebugBuild;
  }

  /**
   * @param timeoutMs global timeout to be associated with the auctions.
   */
  public static synchronized void setGlobalTimeoutMs(final int timeoutMs) {
    // No range check is applied; the value is stored as given.
    sGlobalTimeoutMs = timeoutMs;
  }

  /**
   * @return global system timeout used for bidders.
   */
  public static synchronized int getGlobalTimeoutMs() {
    return sGlobalTimeoutMs;
  }

  /**
   * @return application context from the initing app.
   */
  public static Context getAppContext() {
    return sAppContext;
  }

  /**
   * @return application configuration from the initing app.
   */
  public static String getConfiguration() {
    return sConfiguration;
  }
}
