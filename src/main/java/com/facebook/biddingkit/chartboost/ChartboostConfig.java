/*
 * Reads the Chartboost bid URL from the BiddingKit configuration JSON, falling back to a built-in
 * default.
 */
package com.facebook.biddingkit.chartboost;

import android.text.TextUtils;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration for a Chartboost bidder.
 *
 * Expected JSON format: {@code { "chartboost" : { "bid_url" : "http://bid_url" } } }
 */
class ChartboostConfig {

  private static final String TAG = "ChartboostConfig";
  private static final String ROOT = "chartboost";
  private static final String BID_URL = "bid_url";

  static final String DEFAULT_BID_URL =
      "https://da.chartboost.com/auction/facebookbiddingkit";

  /**
   * Stays at the default unless the configuration holds a chartboost object with a bid_url key.
   */
  private String mBidUrl = DEFAULT_BID_URL;

  public ChartboostConfig(String jsonString) {
    // A null or empty configuration keeps the default without any attempt to parse it.
    if (TextUtils.isEmpty(jsonString)) {
      BkLog.d(TAG, "Empty configuration");
      return;
    }
    try {
      // A missing chartboost object gives null here, and malformed JSON is caught below; in both
      // cases the default is kept.
      JSONObject jsonConfig = new JSONObject(jsonString).optJSONObject(ROOT);
      if (jsonConfig != null && jsonConfig.has(BID_URL)) {
        mBidUrl = jsonConfig.getString(BID_URL);
      }
    } catch (JSONException e) {
      BkLog.e(TAG, "Failed to parse configuration.", e);
    }
  }

  public String getBidUrl() {
    return mBidUrl;
  }
}
