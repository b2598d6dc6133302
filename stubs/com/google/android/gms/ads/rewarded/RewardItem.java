// Plain stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the helper calls.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
