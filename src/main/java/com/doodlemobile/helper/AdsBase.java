package com.doodlemobile.helper;

/**
 * One ad slot. state: 0 created, 1 loading, 2 loaded, 3 load failed. Slots sort by depth.
 */
public abstract class AdsBase implements Comparable<AdsBase> {

    public DAdsConfig config;
    public int depth;
    public int state=0;
    public DoodleAdsListener listener;

    public abstract boolean show();

    public abstract boolean isLoaded();

    public abstract void destroy();

    public abstract void reloadAllHigherPorityAds();

    // Slots whose SDK loads by itself keep this.
    public void load() {

    }

    public boolean isAdsNeedReload() {
        return state!=1 && state!=2;
    }

    // A config without placement serves every place.
    public boolean checkShowPlace(String place) {
        return config.placement==null || config.placement.equals("") || config.placement.equals(place);
    }

    @Override
    public int compareTo(AdsBase o) {
        return Integer.compare(depth, o.depth);
    }
}
