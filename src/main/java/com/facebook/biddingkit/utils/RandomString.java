/*
 * Makes the random ids of auctions.
 */
package com.facebook.biddingkit.utils;

import java.util.UUID;

public class RandomString {

  public static String get() {
    return UUID.randomUUID().toString();
  }
}
