/*
 * The auction type of a bid request, sent as openRTB "at".
 */
package com.facebook.biddingkit.gen;

public enum FBAdBidAuctionType {
  FIRST_PRICE(1),
  SECOND_PRICE(2);

  private final int mValue;

  FBAdBidAuctionType(int value) {
    mValue = value;
  }

  public int getValue() {
    return mValue;
  }
}
