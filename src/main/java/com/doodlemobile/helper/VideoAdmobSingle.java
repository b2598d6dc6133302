/*
 * Wraps one AdMob rewarded ad as a video slot for the manager. init stores the config, depth,
 * manager and listener, builds a show callback and a load callback, creates the RewardedAd and
 * starts a load. The inherited state field tracks the ad: 0 created, 1 loading, 2 loaded, 3
 * failed. The load callback sets it and isLoaded reads it. When the ad closes, the slot reports
 * skip or close, swaps in a fresh ad and asks the manager to reload.
 */
package com.doodlemobile.helper;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class VideoAdmobSingle extends VideoAdsBase {

    private RewardedAd mRewardedVideoAd;

    private static String TAG="VideoAdmobSingle";

    /**
     * Set back to true before every show and cleared only by onUserEarnedReward, so a close
     * without a reward is reported as a skip.
     */
    private boolean isSkipped = true;

    RewardedAdCallback mAdCallBack;
    RewardedAdLoadCallback mAdLoadCallBack;

    public void init(final DAdsConfig c, final int depth, final VideoAdsManager m, final DoodleAdsListener l)
    {
        listener = l;
        config = c;
        this.depth=depth;
        manager=m;

        // Cleared before the SDK check, so it reads false even when the device is too old; the
        // manager checks this flag after creating a second AdMob slot.
        VideoAdsManager.AdmobVersionLow=false;
        // Below API 14 it returns early, so no callbacks or ad are created and no load starts.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"sdk version is < 14, create admob ads failed");
            return ;
        }

        mAdCallBack =  new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" onRewardedAdOpened ");
                if(listener!=null) listener.onVideoShowStart(AdsType.Admob);
            }

            @Override
            public void onRewardedAdClosed() {
                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" onRewardedAdClosed ");
                if(listener!=null) {
                    if(isSkipped)  listener.onVideoAdsSkipped(AdsType.Admob);
                    else listener.onVideoAdsClosed(AdsType.Admob);
                }

                // The fresh ad starts at state 0. Its load comes from the manager call below,
                // whose depth limit includes this slot's own depth.
                createRewardedAd(c.id);

                // Calls manager.loadVideoAds(depth). For example, depth 3 reloads every unloaded
                // slot of depth 1 to 3.
                reloadAllHigherPorityAds();
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" onUserEarnedReward ");
                isSkipped = false;
            }

            @Override
            public void onRewardedAdFailedToShow(int i) {
                // A failed show is only logged; state stays as it was.
                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" onRewardedAdFailedToShow :"+i+" "+BannerAdmob.getErrorCode(i));
            }
        };

        mAdLoadCallBack = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // 2 = loaded
                state = 2;
                if(listener!=null) listener.onVideoAdsReady(AdsType.Admob);
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                // 3 = load failed
                state = 3;
                // There is no retry here; the slot waits for a later manager reload.
                DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" onRewardedAdFailedToLoad :"+i+" "+BannerAdmob.getErrorCode(i));
            }
        };

        // createRewardedAd must run before load, because load calls loadAd on mRewardedVideoAd.
        createRewardedAd(c.id);
        load();
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,depth+" AdmobCreate "+ mRewardedVideoAd );
    }

    /**
     * Needs listener to be set, since it takes the activity from it, and resets state to 0.
     */
    public void createRewardedAd(String id){
        state = 0;
        mRewardedVideoAd = new RewardedAd(listener.getActivity(),
                id);
    }

    @Override
    public boolean show() {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"ShowRewardVideoAds called");
        // Checks the SDK object's own loaded flag, not state.
        if (mRewardedVideoAd.isLoaded()) {
            isSkipped = true;
            mRewardedVideoAd.show(listener.getActivity(), mAdCallBack);
            return  true;
        }
        else return false;
    }

    /**
     * The manager uses this state-based check to choose and reload slots.
     */
    public boolean isLoaded(){
        return state==2;
    }

    public void load() {
        if (!isAdsNeedReload()) return;
        try {
            // 1 = loading
            state = 1;
            // state is set to 1 before loadAd, so if loadAd throws, the slot stays at 1.
            DoodleAds.logInfo(DoodleAds.LogMainTitle, TAG, depth + " load ads " + config.id);

            mRewardedVideoAd.loadAd(
                    new AdRequest.Builder().build(), mAdLoadCallBack
            );

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

   @Override
    public void destroy() {
        mRewardedVideoAd = null;
    }

}
