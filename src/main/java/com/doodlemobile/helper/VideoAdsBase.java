/*
 * Base class for one rewarded-video slot: it holds the manager back-reference, declares the
 * per-network init, has empty pause and resume hooks, and reloads through the manager.
 */
package com.doodlemobile.helper;

public abstract class VideoAdsBase extends AdsBase {

    public VideoAdsManager manager=null;

    public abstract void init(DAdsConfig c, int depth, VideoAdsManager m, DoodleAdsListener l);

    public void onPause() {

    }

    public void onResume() {

    }

    @Override
    public void reloadAllHigherPorityAds() {
        if(manager!=null) manager.loadVideoAds(depth);
    }
}
