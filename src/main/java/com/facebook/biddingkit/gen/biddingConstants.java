/*
 * Maps the local bidder names to the names a remote auction server knows them by, both ways.
 * Bidders the server does not know map to null.
 */
package com.facebook.biddingkit.gen;

import com.facebook.biddingkit.chartboost.ChartboostBidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;

public class biddingConstants {

  private static final String[][] REMOTE_NAMES = {
      {FacebookBidder.NAME, "facebook"},
      {TapjoyBidder.NAME, "tapjoy"},
      {ChartboostBidder.NAME, "chartboost"},
  };

  public static String remoteNameFromBidderName(String bidderName) {
    for (String[] names : REMOTE_NAMES) {
      if (names[0].equals(bidderName)) {
        return names[1];
      }
    }
    return null;
  }

  public static String bidderNameFromRemoteName(String remoteName) {
    for (String[] names : REMOTE_NAMES) {
      if (names[1].equals(remoteName)) {
        return names[0];
      }
    }
    return null;
  }
}
