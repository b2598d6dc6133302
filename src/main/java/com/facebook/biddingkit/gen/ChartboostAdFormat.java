/*
 * The ad formats a Chartboost placement bids for, with the openRTB values of their impression:
 * interstitial flag, size, position (7 is full screen) and placement type.
 */
package com.facebook.biddingkit.gen;

public enum ChartboostAdFormat {
  BANNER(0, 320, 50, 0, "banner", false),
  INTERSTITIAL(1, 320, 480, 7, "interstitial", true),
  REWARDED(1, 320, 480, 7, "rewarded", true);

  private final int mInstl;
  private final int mWidth;
  private final int mHeight;
  private final int mPos;
  private final String mPlacementType;
  private final boolean mHasVideo;

  ChartboostAdFormat(int instl, int width, int height, int pos, String placementType,
      boolean hasVideo) {
    mInstl = instl;
    mWidth = width;
    mHeight = height;
    mPos = pos;
    mPlacementType = placementType;
    mHasVideo = hasVideo;
  }

  public int getInstl() {
    return mInstl;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  public int getPos() {
    return mPos;
  }

  public String getPlacementType() {
    return mPlacementType;
  }

  public boolean hasVideo() {
    return mHasVideo;
  }
}
