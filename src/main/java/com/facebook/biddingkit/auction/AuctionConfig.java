/*
 * Reads the auction timeout from a JSON string shaped like {"auction": {"timeout_ms": 500}} into
 * the BiddingKit-wide setting. The value is stored globally rather than in the instance, so
 * building one config changes the timeout every config reports.
 */
package com.facebook.biddingkit.auction;

import android.text.TextUtils;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores parameters for the auction.
 */
class AuctionConfig {

  private static final String TAG = "AuctionConfig";
  private static final String ROOT = "auction";
  private static final String TIMEOUT_TAG = "timeout_ms";

  public AuctionConfig(String jsonString) {
    if (TextUtils.isEmpty(jsonString)) {
      BkLog.d(TAG, "Empty configuration");
      return;
    }

    try {
      JSONObject root = new JSONObject(jsonString);
      JSONObject auction = root.optJSONObject(ROOT);
      // If the "auction" key is missing or not an object, the timeout is left unchanged; a
      // non-integer "timeout_ms" makes getInt throw, and that is only logged.
      if (auction != null && auction.has(TIMEOUT_TAG)) {
        BiddingKit.setGlobalTimeoutMs(auction.getInt(TIMEOUT_TAG));
      }
    } catch (JSONException e) {
      BkLog.e(TAG, "Failed to parse configuration.", e);
    }
  }

  public int getTimeoutMs() {
    return BiddingKit.getGlobalTimeoutMs();
  }
}
