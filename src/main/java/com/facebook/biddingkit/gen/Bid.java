/*
 * One bid from a bidder: its price as CPM in cents, who placed it, for which placement, and the
 * payload that renders the ad.
 */
package com.facebook.biddingkit.gen;

public interface Bid {

  double getPrice();

  String getBidderName();

  String getPlacementId();

  String getPayload();

  String getCurrency();
}
