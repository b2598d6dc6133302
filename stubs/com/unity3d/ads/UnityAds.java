// Plain stand-in for the Unity Ads SDK, which no registry here serves: only what the helper calls.
// No network: a loaded placement is ready; a shown one starts, finishes completed, then loads again.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {

    public enum FinishState { SKIPPED, COMPLETED }

    private static final Set<String> ready = new HashSet<>();
    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener l) {
        listener = l;
    }

    public static void load(final String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready.add(placementId);
            listener.onUnityAdsReady(placementId);
        });
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        if (!ready.remove(placementId)) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            load(placementId);
        });
    }
}
