/*
 * Keeps one Unity Ads link for the whole process. The first getInstance initializes the SDK with
 * its game id, and later calls return the same instance whatever id they pass. initVideoAds maps a
 * placement to its slot and loads it. The SDK's ready, start and finish events for that placement
 * then go to that slot's listener, and events for an unmapped placement are dropped. Mapping a
 * placement again replaces its earlier slot.
 */
package com.doodlemobile.helper;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;

/**
 * The process's one link to Unity Ads; hands its events to the slot of each placement.
 */
public class UnityAdsManager implements IUnityAdsListener {

    private static final String TAG="UnityAdsManager";

    private static UnityAdsManager instance=null;

    private final HashMap<String, AdsBase> slots=new HashMap<>();

    public static UnityAdsManager getInstance(String gameId, DoodleAdsListener listener) {
        if(instance==null) {
            instance=new UnityAdsManager();
            DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"initialize "+gameId);
            UnityAds.initialize(listener.getActivity(), gameId, instance);
        }
        return instance;
    }

    public void initVideoAds(String placement, AdsBase slot) {
        slots.put(placement, slot);
        UnityAds.load(placement);
    }

    public boolean IsVideoAdsReady(String placement) {
        return UnityAds.isReady(placement);
    }

    /**
     * Returns false without showing when the placement isn't ready, and otherwise shows the video
     * on the activity of the mapped slot's listener.
     */
    public boolean ShowRewardVideoAds(String placement) {
        if(!UnityAds.isReady(placement)) return false;
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"show "+placement);
        UnityAds.show(slots.get(placement).listener.getActivity(), placement);
        return true;
    }

    @Override
    public void onUnityAdsReady(String placement) {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"ready "+placement);
        AdsBase slot=slots.get(placement);
        if(slot!=null) slot.listener.onVideoAdsReady(AdsType.UnityAds);
    }

    @Override
    public void onUnityAdsStart(String placement) {
        AdsBase slot=slots.get(placement);
        if(slot!=null) slot.listener.onVideoShowStart(AdsType.UnityAds);
    }

    @Override
    public void onUnityAdsFinish(String placement, UnityAds.FinishState result) {
        DoodleAds.logInfo(DoodleAds.LogMainTitle,TAG,"finish "+placement+" "+result);
        AdsBase slot=slots.get(placement);
        if(slot==null) return;
        // A finished video counts as closed with reward only when it completed, and as skipped
        // otherwise. In both cases the slot then reloads its higher-priority ads.
        if(result==UnityAds.FinishState.COMPLETED) slot.listener.onVideoAdsClosed(AdsType.UnityAds);
        else slot.listener.onVideoAdsSkipped(AdsType.UnityAds);
        slot.reloadAllHigherPorityAds();
    }
}
