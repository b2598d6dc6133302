/*
 * The app and device values that go with every batch of events the dispatcher sends.
 */
package com.facebook.biddingkit.logging;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

class BiddingStaticEnvironmentData {

  private static volatile JSONObject sData = new JSONObject();

  static void initialize(Context context, String appId, String appName) throws JSONException {
    sData = new JSONObject()
        .put("app_id", appId)
        .put("app_name", appName)
        .put("package_name", context.getPackageName())
        .put("os_version", Build.VERSION.RELEASE)
        .put("device_model", Build.MODEL);
  }

  static JSONObject getData() {
    return sData;
  }
}
