package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.waterfall.Waterfall;

/**
 * Call-back interface for listening to when an auction ends.
 */
public interface AuctionListener {
  /**
   * Called when the auction finishes.
   * @param waterfall a copy of the waterfall with the received bids inserted.
   */
  void onAuctionCompleted(Waterfall waterfall);
}
