/*
 * Why a bid lost, as the openRTB loss reason code that fills a loss URL's macro.
 */
package com.facebook.biddingkit.bidders;

public enum LossCode {
  OUTBID("102");

  private final String mStringValue;

  LossCode(String stringValue) {
    mStringValue = stringValue;
  }

  public String getStringValue() {
    return mStringValue;
  }
}
