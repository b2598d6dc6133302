/*
 * Builds a Bid from one JSON element of a remote auction response. It maps the remote "name" to a
 * local bidder name and reads the price, payload, currency and ad unit. All fields default to
 * empty or zero, so a bid that fails to parse still answers every getter.
 */
package com.facebook.biddingkit.remote;

import android.annotation.SuppressLint;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.biddingConstants;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

public class RemoteBid implements Bid {
    private static final String TAG = "RemoteBid";
    private double mPriceCents = 0.0;
    private String mPayload = "";
    private String mPlacementId = "";
    private String mBidderName = "";
    private String mCurrency = "";

    /**
     * The price is scaled to cents: "price" 1.25 gives 125.0. A missing "price" gives 0. If a step
     * throws, fields set before it keep their values; a missing "sdk_rendering_data" leaves the
     * name and price set and the rest empty.
     */
    @SuppressLint({"CatchGeneralException", "BadCatchBlock"})
    protected RemoteBid(JSONObject data) {
        try {
            String remoteName = data.getString("name");
            String bidderName = biddingConstants.bidderNameFromRemoteName(remoteName);
            if (bidderName != null) {
                mBidderName = bidderName;
                mPriceCents = data.optDouble("price", 0.0) * 100.0;
                mPayload = data.getJSONObject("sdk_rendering_data").getString("bid_payload");
                mCurrency = data.optString("cur");
                mPlacementId = data.optString("adunit_id");
            } else {
                // Unknown bidder: keep the remote name only
                mBidderName = remoteName;
            }
        } catch (Exception e) {
            BkLog.e(TAG, "Failed to parse bid response body", e);
        }
    }

    @Override
    public double getPrice() {
        // Returns cents, as scaled in the constructor.
        return mPriceCents;
    }

    @Override
    public String getBidderName() {
        return mBidderName;
    }

    @Override
    public String getPlacementId() {
        return mPlacementId;
    }

    @Override
    public String getPayload() {
        return mPayload;
    }

    @Override
    public String getCurrency() {
        return mCurrency;
    }

}
