/*
 * The ad formats a Tapjoy placement bids for: the openRTB impression object it is requested as,
 * and whether the ad rewards the user and may be skipped.
 */
package com.facebook.biddingkit.gen;

public enum TapjoyAdFormat {
  INTERSTITIAL_VIDEO("video", false, true),
  REWARDED_VIDEO("video", true, false);

  private final String mFormatLabel;
  private final boolean mRewarded;
  private final boolean mSkippable;

  TapjoyAdFormat(String formatLabel, boolean rewarded, boolean skippable) {
    mFormatLabel = formatLabel;
    mRewarded = rewarded;
    mSkippable = skippable;
  }

  public String getFormatLabel() {
    return mFormatLabel;
  }

  public boolean isRewarded() {
    return mRewarded;
  }

  public boolean isSkippable() {
    return mSkippable;
  }
}
