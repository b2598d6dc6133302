package com.facebook.biddingkit.bidders;

/**
 * Represents a bidder that can notify winning price of the auction. This represents an EXTERNAL
 * auction type. This means that a potential bid response is obtained from third party exchange
 * similar to how SDKs operate today (logging and caching the ad asset) and when a winner is
 * determined it calls
 * {@link #retrieveBidWithNotificationCompleted(BidResponseCallback)}. After
 * {@link #retrieveBidWithNotificationCompleted(BidResponseCallback)}
 * executed asynchronously it will call the success and failure callbacks to
 * inform of the winning payload.
 */
public interface BidderWithNotifier extends Bidder {
  /**
   * This method is called when the winning bid has been returned to the caller.
   * @param callback to handle the success case in which case the caller must prevent
   *     the ad asset from getting fired logged and report the win to the third party
   *     exchange. Them the callback will be called with the result.
   */
  void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
