/*
 * Announces auction outcomes: first the bidder that won with its waterfall, then the waterfall
 * entry chosen for display.
 */
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

/**
 * Authority for notifying the bidder who has won the auction and if the bidder's ad has won
 * the auction to be presented to the user.
 */
public interface Notifier {

  void notifyBidderWinner(String testSegment, Waterfall waterfall);

  void notifyDisplayWinner(String testSegment, WaterfallEntry waterfallEntry);
}
