/*
 * Reads where and how often the event log is sent from the kit's JSON configuration, e.g.
 * {"logging":{"url":"https://...","interval_ms":60000}}, keeping the defaults for what is missing.
 */
package com.facebook.biddingkit.logging;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LoggingConfig {

  private static final String TAG = "LoggingConfig";
  private static final String ROOT = "logging";
  private static final String URL = "url";
  private static final String INTERVAL_MS = "interval_ms";

  static final String DEFAULT_URL = "https://graph.facebook.com/network_ads_bidding_kit_events";
  static final long DEFAULT_INTERVAL_MS = 60000;

  private String mUrl = DEFAULT_URL;
  private long mIntervalMs = DEFAULT_INTERVAL_MS;

  /**
   * Each field keeps its default unless the logging object has it. An empty configuration, one
   * with no logging object, or one that is not JSON leaves both defaults.
   */
  LoggingConfig(String configuration) {
    if (TextUtils.isEmpty(configuration)) {
      BkLog.d(TAG, "Empty configuration");
      return;
    }
    try {
      JSONObject root = new JSONObject(configuration).optJSONObject(ROOT);
      if (root != null) {
        // optString turns a non-string value, such as a number, into its text.
        mUrl = root.optString(URL, mUrl);
        // optLong also reads a number written as a string; a value it cannot read keeps the
        // current interval.
        mIntervalMs = root.optLong(INTERVAL_MS, mIntervalMs);
      }
    } catch (JSONException e) {
      BkLog.e(TAG, "Failed to parse configuration.", e);
    }
  }

  String getUrl() {
    return mUrl;
  }

  long getIntervalMs() {
    return mIntervalMs;
  }
}
