/*
 * Parses a Facebook bid response: the first bid of the first seat gives the price, in cents, and
 * the ad markup as payload, the top level the currency. A parse failure is logged and leaves the
 * defaults (empty strings, price 0). The reply's status and the notifier of the auction travel
 * with the bid.
 */
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONObject;

class FacebookBid implements BidWithNotification {

  private static final String TAG = "FacebookBid";

  private String mPayload = "";
  private String mCurrency = "";
  // The placement ID is not read from the response and stays empty.
  private String mPlacementId = "";
  private double mPriceCpmCents;
  private final HttpStatusCode mStatusCode;
  private Notifier mNotifier;

  protected FacebookBid(HttpResponse httpResponse) {
    mStatusCode = HttpStatusCode.getValue(httpResponse.getStatus());
    try {
      JSONObject responseBody = new JSONObject(httpResponse.getBodyAsString());
      JSONObject bid = responseBody.getJSONArray("seatbid")
          .getJSONObject(0)
          .getJSONArray("bid")
          .getJSONObject(0);
      mPayload = bid.getString("adm");
      mPriceCpmCents = bid.getDouble("price") * 100.0; // CPM in CENTS
      mCurrency = responseBody.getString("cur");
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
    return FacebookBidder.NAME;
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

  HttpStatusCode getStatusCode() {
    return mStatusCode;
  }

  @Override
  public Notifier getNotifier() {
    return mNotifier;
  }

  void setNotifier(Notifier notifier) {
    mNotifier = notifier;
  }
}
