// Plain stand-in for the Unity Ads SDK, which no registry here serves: only what the helper calls.
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
}
