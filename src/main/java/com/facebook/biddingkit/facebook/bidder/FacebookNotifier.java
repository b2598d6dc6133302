/*
 * Tells Facebook the outcome of one auction: the bidder winner (the first entry of the waterfall
 * it is handed) and the display winner. Each posts the auction id, the test segment, the winner's
 * entry name and price in cents, and the price of this notifier's own bid when it holds one, to
 * the configured notify URL with a 2000 ms timeout. A null waterfall or entry sends nothing.
 */
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookNotifier implements Notifier {

  private static final String TAG = "FacebookNotifier";
  private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 2000;

  private final String mAuctionId;
  private final FacebookConfig mConfiguration;
  private FacebookBid mBid;

  FacebookNotifier(String auctionId, FacebookConfig configuration) {
    mAuctionId = auctionId;
    mConfiguration = configuration;
  }

  void setFacebookBid(FacebookBid bid) {
    mBid = bid;
  }

  @Override
  public void notifyBidderWinner(String testSegment, Waterfall waterfall) {
    if (waterfall == null) {
      BkLog.e(TAG, "Received null waterfall to notify in bidder winner");
      return;
    }
    Iterator<WaterfallEntry> entries = waterfall.entries().iterator();
    notify("bidder_winner", testSegment, entries.hasNext() ? entries.next() : null);
  }

  @Override
  public void notifyDisplayWinner(String testSegment, WaterfallEntry winner) {
    if (winner == null) {
      BkLog.e(TAG, "Received null winner entry to notify in display winner");
      return;
    }
    notify("display_winner", testSegment, winner);
  }

  private void notify(String type, String testSegment, WaterfallEntry winner) {
    JSONObject payload = new JSONObject();
    try {
      payload
          .put("auction_id", mAuctionId)
          .put("test_segment", testSegment)
          .put("notification_type", type);
      if (winner != null) {
        payload
            .put("winner_name", winner.getEntryName())
            .put("winner_price_cents", winner.getCPMCents());
      }
      if (mBid != null) {
        payload.put("bid_price_cents", mBid.getPrice());
      }
    } catch (JSONException e) {
      BkLog.e(TAG, "Unable to build notification payload", e);
    }
    BkLog.d(TAG, "Notifying payload: " + payload.toString());
    RequestSender.post(mConfiguration.getNotifyUrl(), DEFAULT_CONNECTION_TIMEOUT_MS,
        payload.toString());
  }
}
