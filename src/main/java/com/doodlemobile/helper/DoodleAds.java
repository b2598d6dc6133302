package com.doodlemobile.helper;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class DoodleAds {

    public static final String LogMainTitle="DoodleAds";

    public static boolean DELAY_CreateVideoAds=true;
    // Milliseconds from new VideoAdsManager to the creation of its slots.
    public static long TIME_VIDEOADS_DELAY=3000;
    public static int SDK_Version=14;

    public enum VideoShowStrategy { Priority, RoundRobin }

    public static VideoShowStrategy videoShowStrategy=VideoShowStrategy.Priority;

    // The game's activity, handed on by VideoAdsManager; error toasts show on it.
    static Activity activity;

    public static void logInfo(String title, String tag, String msg) {
        Log.i(title, tag+" "+msg);
    }

    public static void logError(String title, String tag, String msg) {
        Log.e(title, tag+" "+msg);
    }

    public static void toastError(final String msg) {
        logError(LogMainTitle,"toastError",msg);
        final Activity a=activity;
        a.runOnUiThread(() -> Toast.makeText(a, msg, Toast.LENGTH_LONG).show());
    }

    // Throws when the class is absent from the app.
    public static Object reflectCreate(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
