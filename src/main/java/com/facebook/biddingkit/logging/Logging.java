/*
 * Static entry point that starts the logging components in a fixed order and holds a process-wide
 * debug flag. Environment data comes first, then the dispatcher with a LoggingConfig built from
 * the configuration, then the database adapter, then the crash handler.
 */
package com.facebook.biddingkit.logging;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Main Logging component entry point and initializer
 */
public class Logging {
    private static final String TAG = "Logging";

    private static boolean sDebugBuild;

    /**
     * Initializes logging
     *
     * @param context   Application context
     * @param appId     Application ID
     * @param appName   Application name
     * @param configuration the kit's JSON configuration, read by the logging config
     */
    @SuppressLint("CatchGeneralException")
    public static void initialize(Context context, String appId, String appName, String configuration) {
        // Any exception is logged and ends initialization there, so the steps after the failing
        // one stay uninitialized.
        try {
            BiddingStaticEnvironmentData.initialize(context, appId, appName);

            LoggingConfig config = new LoggingConfig(configuration);
            EventLogDispatcher.startDispatcher(config);

            EventLogDatabaseAdapter.initialize(context);

            CrashReportHandler.initialize();

        } catch (Exception e) {
            BkLog.e(TAG, "Failed to initialize", e);
        }
    }

    /**
     * Reads and writes share the class lock, so a value set on one thread is visible to
     * isDebugBuild on another.
     */
    public static synchronized void setDebugBuild(boolean debug) {
        sDebugBuild = debug;
    }

    public static synchronized boolean isDebugBuild() {
        return sDebugBuild;
    }
}
