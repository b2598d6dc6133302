/*
 * Reads the device and app values that bid requests carry. The advertising id comes from Google
 * Play services' AdvertisingIdClient when the app bundles it; it is looked up by reflection, and
 * without it the id is empty and ad tracking is not limited.
 */
package com.facebook.biddingkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.biddingkit.logging.BkLog;

public class Utils {

  private static final String TAG = "Utils";

  private static final String ADVERTISING_ID_CLIENT =
      "com.google.android.gms.ads.identifier.AdvertisingIdClient";

  // openRTB connection types
  private static final int CONNECTION_UNKNOWN = 0;
  private static final int CONNECTION_ETHERNET = 1;
  private static final int CONNECTION_WIFI = 2;
  private static final int CONNECTION_CELLULAR = 3;

  /**
   * Whatever getId returns. Without the client class, or when the lookup fails, the result is the
   * empty string.
   */
  public static String getIdfa(Context context) {
    Object id = getAdvertisingIdInfo(context, "getId");
    return id == null ? "" : (String) id;
  }

  /**
   * Boolean.TRUE.equals turns a failed lookup, which gives null, into false.
   */
  public static boolean getLimitAdTrackingEnabled(Context context) {
    return Boolean.TRUE.equals(getAdvertisingIdInfo(context, "isLimitAdTrackingEnabled"));
  }

  /**
   * Calls the static getAdvertisingIdInfo(Context) and then the named no-argument getter on its
   * result, both by reflection, so nothing in the kit refers to that class directly. A missing
   * class is only a debug line; any other failure, including one thrown inside the invoked method,
   * is logged as an error. Both cases give null. Each public getter repeats the whole lookup.
   */
  private static Object getAdvertisingIdInfo(Context context, String getter) {
    try {
      Object info = Class.forName(ADVERTISING_ID_CLIENT)
          .getMethod("getAdvertisingIdInfo", Context.class)
          .invoke(null, context);
      return info.getClass().getMethod(getter).invoke(info);
    } catch (ClassNotFoundException e) {
      BkLog.d(TAG, "AdvertisingIdClient is not in the app");
    } catch (Exception e) {
      BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", e);
    }
    return null;
  }

  public static String getApplicationName(Context context) {
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  public static String getBundle(Context context) {
    return context.getPackageName();
  }

  public static String getCarrier(Context context) {
    TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // An empty string when the telephony service is missing.
    return manager == null ? "" : manager.getNetworkOperatorName();
  }

  /**
   * Maps the active network to the openRTB values above. No active network, or a type other than
   * ethernet, Wi-Fi or mobile (Bluetooth or VPN, for instance), gives 0.
   */
  public static int getConnectionType(Context context) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
    if (network == null) {
      return CONNECTION_UNKNOWN;
    }
    switch (network.getType()) {
      case ConnectivityManager.TYPE_ETHERNET:
        return CONNECTION_ETHERNET;
      case ConnectivityManager.TYPE_WIFI:
        return CONNECTION_WIFI;
      case ConnectivityManager.TYPE_MOBILE:
        return CONNECTION_CELLULAR;
      default:
        return CONNECTION_UNKNOWN;
    }
  }
}
