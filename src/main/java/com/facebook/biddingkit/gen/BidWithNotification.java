/*
 * A bid that carries the notifier to tell its bidder the outcome of the auction it took part in.
 */
package com.facebook.biddingkit.gen;

import com.facebook.biddingkit.bidders.Notifier;

public interface BidWithNotification extends Bid {

  Notifier getNotifier();
}
