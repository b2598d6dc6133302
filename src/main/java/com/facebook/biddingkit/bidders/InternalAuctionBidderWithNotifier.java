/*
 * Defines the bidder side of an internal auction, where every call is tied together by one auction
 * ID. The auction first asks each bidder for a Bid through requestBid and goes on only after all
 * have answered or one has timed out. getPayload then produces the JSON that is passed on to the
 * third party exchange. After the initial auction, notifyBidderWinner reports the winner along
 * with the second price result. notifyDisplayWinner comes last, once the ad has rendered and its
 * view is confirmed.
 */
package com.facebook.biddingkit.bidders;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.json.JSONObject;

/**
 * Both notify calls take a nullable waterfall argument, so implementations must handle a missing
 * auction result; the auction ID is the only link between a requestBid call and the later
 * notifications.
 */
public interface InternalAuctionBidderWithNotifier extends Bidder {
  /**
   * Requests will be discarded if no bid is provided from this method.
   *
   * @param auctionId use this ID to reference bidders and watch for timeout callbacks.
   * @return a bid object. The auction will only continue after getting a bid from all of the
   * bidders unless one of them times out.
   */
  Bid requestBid(String auctionId);

  /**
   * When the bidder wins the initial auction. To obtain the result of that bid at this
   * stage of the bid flow you can use the payload you provided in
   * {@link #getPayload(String)}.
   *
   * @param testSegment  the auction's test segment, passed on to the notifier.
   * @param waterfall    the auction's waterfall with the bids inserted.
   * @param auctionId    auction identifier, used to get any other data the bidder needs
   *                     to notify his winning
   */
  void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall, String auctionId);

  /**
   * This will notify the Bidder that it won the final auction, i.e. all of the Bidders
   * won their auction. This is called after the displayed ad has been rendered and viewability
   * has been confirmed. Now Bidder can fire display logs and view logs.
   *
   * @param testSegment  the auction's test segment, passed on to the notifier.
   * @param auctionId    auction identifier, used to get any other data the bidder needs
   *                     to notify his winning
   * @param waterfallEntry represents the final result from the whole auction process
   *                     containing the winner of the main auction, second price auction
   *                     and a representation of provided bid asset to display.
   */
  void notifyDisplayWinner(String testSegment,
      @Nullable WaterfallEntry waterfallEntry, String auctionId);

  /**
   * @param auctionId auction identifier, used to get the payload which contains the bid asset.
   * @return generates the payload to provide the third party exchange which is then sent
   * to them by the AudienceNetwork SDK.
   */
  JSONObject getPayload(String auctionId);
}
