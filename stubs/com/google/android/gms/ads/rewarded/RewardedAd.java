// Plain stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the helper calls.
// No network: a load of a non-empty ad unit id succeeds; a shown ad opens, grants its reward, closes and is spent.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        if (TextUtils.isEmpty(adUnitId)) {
            main.post(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST));
            return;
        }
        main.post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        loaded = false;
        main.post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem());
            callback.onRewardedAdClosed();
        });
    }
}
