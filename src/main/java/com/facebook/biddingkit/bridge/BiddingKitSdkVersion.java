/*
 * Exposes the SDK build string, which init passes to logging.
 */
package com.facebook.biddingkit.bridge;

/**
 * BiddingKit version proxy.
 */
public class BiddingKitSdkVersion {
  public static final String BUILD = "3.0.0";
}
