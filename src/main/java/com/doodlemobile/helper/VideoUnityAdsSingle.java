/*
 * Adapts a shared UnityAdsManager, looked up by config id, to the video slot interface. init
 * registers this slot's placement, show and isLoaded pass the placement through and turn any
 * exception into false, and destroy only drops the reference.
 */
package com.doodlemobile.helper;

public class VideoUnityAdsSingle extends VideoAdsBase {

    private UnityAdsManager _instance;

    public void init(DAdsConfig c, int depth, VideoAdsManager m, DoodleAdsListener l)
    {
        config =c;
        this.depth=depth;
        manager=m;
        listener=l;

        _instance = UnityAdsManager.getInstance(config.id, listener);
        if(_instance != null) _instance.initVideoAds(c.placement,this);
    }

    public boolean show() {
        try {
            return _instance.ShowRewardVideoAds(config.placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isLoaded(){
        try {
            return _instance.IsVideoAdsReady(config.placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void destroy(){
        _instance=null;
    }

}
