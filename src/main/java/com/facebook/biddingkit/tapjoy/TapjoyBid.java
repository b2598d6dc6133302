/*
 * Parses one HTTP bid response into a Bid by reading the first bid of the first seat: its
 * ext.tj_data payload, its price, the top-level currency, and optional win and loss notice URLs.
 * Any parse failure is logged, not thrown, and leaves fields at their defaults (empty strings,
 * price 0).
 */
package com.facebook.biddingkit.tapjoy;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

class TapjoyBid implements Bid {

    private static final String TAG = "TapjoyBid";

    private String mPayload = "", mPlacementId = "", mCurrency = "", mLurl = "", mNurl = "";
    private double mPriceCpmCents;

    protected TapjoyBid(HttpResponse httpResponse, String placementId) {
        try {
            JSONObject responseBody = new JSONObject(httpResponse.getBodyAsString());

            JSONObject impression = responseBody.getJSONArray("seatbid")
                    .getJSONObject(0)
                    .getJSONArray("bid")
                    .getJSONObject(0);

            mPayload = impression.getJSONObject("ext").getString("tj_data");
            // For example, a price of 1.25 is stored as 125.0. TapjoyNotifier divides by 100 again
            // when it fills the price macro.
            mPriceCpmCents = impression.getDouble("price") * 100.0; // CPM in CENTS

            // Fields are assigned in this order. If an earlier get throws, this field and every
            // later one keep their defaults.
            mCurrency = responseBody.getString("cur");

            mPlacementId = placementId;
            mLurl = impression.optString("lurl");
            mNurl = impression.optString("nurl");

        } catch (Exception e) {
            BkLog.e(TAG, "Failed to parse response body", e);
        }
    }

    @Override
    public double getPrice() {
        return mPriceCpmCents;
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

    protected String getLurl() {
        return mLurl;
    }

    protected String getNurl() {
        return mNurl;
    }

    @Override
    public String getBidderName() {
        return TapjoyBidder.NAME;
    }
}
