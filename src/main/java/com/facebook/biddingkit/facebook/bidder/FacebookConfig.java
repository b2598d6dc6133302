/*
 * Reads the Facebook bid and notification URLs from the kit's JSON configuration, e.g.
 * {"facebook":{"bid_url":"https://...","notify_url":"https://..."}}, keeping the defaults for
 * what is missing.
 */
package com.facebook.biddingkit.facebook.bidder;

import android.text.TextUtils;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookConfig {

  private static final String TAG = "FacebookConfig";
  private static final String ROOT = "facebook";
  private static final String BID_URL = "bid_url";
  private static final String NOTIFY_URL = "notify_url";

  static final String DEFAULT_BID_URL = "https://an.facebook.com/placementbid.ortb";
  static final String DEFAULT_NOTIFY_URL = "https://www.facebook.com/audiencenetwork/bidding/notify";

  /**
   * The URLs start at the defaults, so an empty, unparsable or partial configuration still yields
   * usable URLs.
   */
  private String mBidUrl = DEFAULT_BID_URL;
  private String mNotifyUrl = DEFAULT_NOTIFY_URL;

  public FacebookConfig(String configuration) {
    // TextUtils.isEmpty is true for both null and "", so either one keeps both defaults.
    if (TextUtils.isEmpty(configuration)) {
      BkLog.d(TAG, "Empty configuration");
      return;
    }
    try {
      // Without a facebook object, both URLs stay unchanged; optString keeps the current URL when
      // its key is missing, so one URL can be set alone.
      JSONObject root = new JSONObject(configuration).optJSONObject(ROOT);
      if (root != null) {
        mBidUrl = root.optString(BID_URL, mBidUrl);
        mNotifyUrl = root.optString(NOTIFY_URL, mNotifyUrl);
      }
    } catch (JSONException e) {
      // Malformed JSON is only logged, and the default URLs remain.
      BkLog.e(TAG, "Failed to parse configuration.", e);
    }
  }

  public String getBidUrl() {
    return mBidUrl;
  }

  public String getNotifyUrl() {
    return mNotifyUrl;
  }
}
