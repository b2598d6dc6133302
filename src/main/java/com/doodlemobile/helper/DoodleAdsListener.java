package com.doodlemobile.helper;

import android.app.Activity;

/**
 * Implemented by the game: its activity, its video configs and the video callbacks.
 */
public interface DoodleAdsListener {
    Activity getActivity();

    DAdsConfig[] getVideoAdsConfigs();

    void onVideoAdsReady(AdsType type);

    void onVideoShowStart(AdsType type);

    void onVideoAdsSkipped(AdsType type);

    void onVideoAdsClosed(AdsType type);
}
