/*
 * Gathers the results of one auction, per bidder, and saves them as one event in the event
 * database, from which EventLogDispatcher sends them to the logging URL.
 */
package com.facebook.biddingkit.logging;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog {

  private static final String TAG = "EventLog";

  /**
   * One event per EventLog: an auction_id and a bidders object keyed by bidder name, each holding
   * cpm_cents, latency_ms, result and error as they were added.
   */
  private final JSONObject mEvent = new JSONObject();

  public void addAuctionId(String auctionId) {
    put(mEvent, "auction_id", auctionId);
  }

  public void addCpmCentsData(String bidderName, double cpmCents) {
    put(bidder(bidderName), "cpm_cents", cpmCents);
  }

  public void addLatencyMs(String bidderName, long latencyMs) {
    put(bidder(bidderName), "latency_ms", latencyMs);
  }

  public void addResultData(String bidderName, String result) {
    put(bidder(bidderName), "result", result);
  }

  public void addError(String bidderName, String error) {
    put(bidder(bidderName), "error", error);
  }

  /**
   * Saves the event as it stands now. A second call saves a second copy, and nothing is saved
   * before EventLogDatabaseAdapter.initialize.
   */
  public void saveEvent() {
    EventLogDatabaseAdapter.insert(mEvent.toString());
  }

  /**
   * Creates the bidders object and the bidder's entry on first use, so the add methods work in any
   * order. A second value under the same key replaces the first.
   */
  private JSONObject bidder(String bidderName) {
    JSONObject bidders = mEvent.optJSONObject("bidders");
    if (bidders == null) {
      bidders = new JSONObject();
      put(mEvent, "bidders", bidders);
    }
    JSONObject bidder = bidders.optJSONObject(bidderName);
    if (bidder == null) {
      bidder = new JSONObject();
      put(bidders, bidderName, bidder);
    }
    return bidder;
  }

  private static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (JSONException e) {
      BkLog.e(TAG, "Failed to add " + key + " to the event", e);
    }
  }
}
