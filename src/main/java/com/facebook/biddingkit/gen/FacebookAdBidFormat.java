/*
 * The ad formats a Facebook placement bids for.
 */
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
  BANNER,
  INTERSTITIAL,
  NATIVE,
  REWARDED_VIDEO
}
