/*
 * Base contract for bidders, which only exposes a name; the notifier sub-interfaces add the
 * auction-specific calls.
 */
package com.facebook.biddingkit.bidders;

/**
 * This interface represents a bidder and the configuration required for other mediation partners to
 * integrating with Audience Network bidding. In order to use the bidder as an EXTERNAL auction type
 * you need to implement {@link BidderWithNotifier}.
 * For INTERNAL auction types see {@link InternalAuctionBidderWithNotifier}.
 */
public interface Bidder {
  String getBidderName();
}
