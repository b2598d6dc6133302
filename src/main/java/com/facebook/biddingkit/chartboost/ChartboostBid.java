/*
 * Parses a Chartboost bid response body into the Bid interface and keeps the whole body as the
 * payload. Only the first bid of the first seat bid is read.
 */
package com.facebook.biddingkit.chartboost;

import android.annotation.SuppressLint;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

/**
 * The Chartboost bid with the bid price and the bid payload.
 */
class ChartboostBid implements Bid {

  private static final String TAG = "ChartboostBid";

  /**
   * Defaults survive a failed parse, so a broken response yields empty strings and a price of
   * zero.
   */
  private String mPayload = "";
  private String mCurrency = "";

  // The placement ID is not read from the response and stays empty.
  private String mPlacementId = "";
  private double mPriceCpmCents;

  @SuppressLint("CatchGeneralException")
  protected ChartboostBid(HttpResponse httpResponse) {
    // Any exception, including a missing seatbid or bid array, is logged here and not thrown to
    // the caller.
    try {
      JSONObject jsonResponse = new JSONObject(httpResponse.getBodyAsString());
      JSONObject bid =
          jsonResponse.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0);
      // The payload is set only after the bid lookup succeeds, so a body without a bid leaves it
      // empty.
      mPayload = httpResponse.getBodyAsString();
      // The price is multiplied by 100 to get cents, so a price of 1.25 becomes 125.0.
      mPriceCpmCents = bid.getDouble("price") * 100;
      mPlacementId = "";
      mCurrency = jsonResponse.getString("cur");
    } catch (Exception e) {
      BkLog.e(TAG, "Failed to parse response body", e);
    }
  }

  @Override
  public double getPrice() {
    return mPriceCpmCents;
  }

  @Override
  public String getBidderName() {
    return ChartboostBidder.NAME;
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
