/*
 * Receives a bidder's result: either a bid with notification, or a failure reason.
 */
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.BidWithNotification;

/**
 * This callback is used for returning a bid.
 */
public interface BidResponseCallback {

  void handleBidResponse(BidWithNotification bid);

  void handleBidResponseFailure(String reason);
}
