/*
 * Reads the bid endpoint from the kit's JSON configuration string. It uses tapjoy.bid_url when
 * that key is present and otherwise keeps DEFAULT_BID_URL.
 */
package com.facebook.biddingkit.tapjoy;

import android.text.TextUtils;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

class TapjoyConfig {

    private static final String TAG = "TapjoyConfig";

    private static final String ROOT = "tapjoy";
    private static final String BID_URL = "bid_url";

    static final String DEFAULT_BID_URL = "https://bid.tapjoy.com/facebook/request";

    private String mBidUrl;

    public TapjoyConfig(String configuration) {
        // The default is assigned first so that the early return and the parse-failure path both
        // still leave a usable URL.
        mBidUrl = DEFAULT_BID_URL;
        if (TextUtils.isEmpty(configuration)) {
            return;
        }

        try {
            JSONObject mainConfig = new JSONObject(configuration);
            // A missing tapjoy object or a missing bid_url key is not an error. Only malformed
            // JSON reaches the catch.
            JSONObject root = mainConfig.optJSONObject(ROOT);

            if (root != null) {
                if (root.has(BID_URL)) {
                    mBidUrl = root.getString(BID_URL);
                }
            }
        } catch (JSONException jex) {
            BkLog.e(TAG, "Failed to parse configuration.", jex);
        }
    }

    /**
     * Gets the bid url.  Default to {@link TapjoyConfig#DEFAULT_BID_URL} if not present.
     * @return Tapjoy's bid URL.
     */
    public String getBidUrl() {
        return mBidUrl;
    }

}
