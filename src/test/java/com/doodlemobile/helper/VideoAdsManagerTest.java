/*
 * Drives VideoAdsManager under Robolectric through a Game listener that records each callback as
 * text, then checks the slots built, the toasts for bad configurations, which slot a show picks,
 * and what reloads. Posted work runs only when the test idles the main looper, so start waits out
 * TIME_VIDEOADS_DELAY before the slots exist. Tests read slots through getAds and their state
 * field. The Game keeps one event list across every manager a test builds.
 */
package com.doodlemobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Unity Ads state is process-wide, so each test uses its own placement.
@RunWith(RobolectricTestRunner.class)
public class VideoAdsManagerTest {

    /**
     * Each callback appends its kind and AdsType, for example "ready Admob", so tests can compare
     * the exact order of callbacks.
     */
    static class Game implements DoodleAdsListener {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DAdsConfig[] configs;
        final List<String> events = new ArrayList<>();

        public Activity getActivity() { return activity; }
        public DAdsConfig[] getVideoAdsConfigs() { return configs; }
        public void onVideoAdsReady(AdsType t) { events.add("ready " + t); }
        public void onVideoShowStart(AdsType t) { events.add("start " + t); }
        public void onVideoAdsSkipped(AdsType t) { events.add("skipped " + t); }
        public void onVideoAdsClosed(AdsType t) { events.add("closed " + t); }
    }

    private final Game game = new Game();

    /**
     * videoShowStrategy is static, so a test that switches to RoundRobin would otherwise leave it
     * set for the next test.
     */
    @Before
    public void priority() {
        DoodleAds.videoShowStrategy = DoodleAds.VideoShowStrategy.Priority;
    }

    private static DAdsConfig cfg(AdsType type, String id, String placement) {
        DAdsConfig c = new DAdsConfig();
        c.type = type;
        c.id = id;
        c.placement = placement;
        return c;
    }

    private static DAdsConfig admob(String id) { return cfg(AdsType.Admob, id, null); }

    private static DAdsConfig unity(String placement) { return cfg(AdsType.UnityAds, "game1", placement); }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due; idle(0) runs only
     * what is already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private VideoAdsManager start(DAdsConfig... configs) {
        game.configs = configs;
        VideoAdsManager m = new VideoAdsManager(game);
        idle(DoodleAds.TIME_VIDEOADS_DELAY);
        return m;
    }

    // Waits out the show interval, shows and lets the ad play.
    private static void show(VideoAdsManager m, String place) throws InterruptedException {
        Thread.sleep(VideoAdsManager.TIME_MIN_SHOW_INTERVAL);
        m.showVideoAds(place);
        idle(0);
    }

    private List<String> starts() {
        return game.events.stream().filter(e -> e.startsWith("start")).collect(Collectors.toList());
    }

    /**
     * Sets the meta-data of the activity's package, which stays in place for every later manager
     * in the same test.
     */
    private void manifest(String appId, int playServicesVersion) {
        Bundle meta = new Bundle();
        meta.putString("com.google.android.gms.ads.APPLICATION_ID", appId);
        meta.putInt("com.google.android.gms.version", playServicesVersion);
        shadowOf(game.activity.getPackageManager())
                .getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData = meta;
    }

    @Test
    public void v1CreatesOneLoadingSlotPerConfigAfterTheDelay() {
        game.configs = new DAdsConfig[]{admob("a1"), unity("v1")};
        VideoAdsManager m = new VideoAdsManager(game);
        // One millisecond before the delay there are no slots; at the delay there is one per
        // config, in config order.
        idle(DoodleAds.TIME_VIDEOADS_DELAY - 1);
        assertNull(m.getAds());
        idle(1);
        AdsBase[] ads = m.getAds();
        assertTrue(ads[0] instanceof VideoAdmobSingle);
        assertTrue(ads[1] instanceof VideoUnityAdsSingle);
        assertEquals(Arrays.asList("ready Admob", "ready UnityAds"), game.events);
    }

    @Test
    public void v2ConfigErrorsToastTheirMessage() {
        start(unity(""));
        assertEquals("UnityAds Error, no placement.", ShadowToast.getTextOfLatestToast());
        manifest("", 12451000);
        start(admob("a2"), admob("b2"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("APPLICATION_ID not-found"));
        // With an application id present, a services version one below 12451000 gives the version
        // toast instead.
        manifest("app", 12451000 - 1);
        start(admob("a2"), admob("b2"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("google play services version"));
    }

    @Test
    public void absentClassIsCode5AndItsEmptySlotIsPassedOver() {
        // The toast reports the AdsType.Vungle config's class as missing. Its slot stays null, and
        // a show passes over it to the Admob slot.
        VideoAdsManager m = start(admob("a5"), cfg(AdsType.Vungle, "x", null));
        assertEquals("Jar Error, Missing mediation-xxx.jar.", ShadowToast.getTextOfLatestToast());
        assertNull(m.getAds()[1]);
        m.showVideoAds();
        idle(0);
        assertEquals(Arrays.asList("start Admob"), starts());
    }

    @Test
    public void v3ReadySlotsServeTheirPlacesAndAFailedLoadIsState3() {
        // An Admob config with an empty id fails to load and is left at state 3, so only UnityAds
        // reports ready.
        VideoAdsManager m = start(admob(""), unity("v3"));
        assertEquals(3, m.getAds()[0].state);
        assertEquals(Arrays.asList("ready UnityAds"), game.events);
        assertTrue(m.isVideoAdsReady("v3"));
        // The UnityAds slot serves only its own placement. A loaded Admob slot has no placement
        // and serves any place, as the fresh manager shows.
        assertFalse(m.isVideoAdsReady("elsewhere"));
        assertTrue(start(admob("a3")).isVideoAdsReady("elsewhere"));
    }

    @Test
    public void v4ShowTakesTheFirstLoadedSlotInOrderOrRoundRobin() throws Exception {
        VideoAdsManager m = start(unity("v4"), admob("a4"));
        // Priority takes the first loaded slot, UnityAds, both for a null place and for v4.
        // RoundRobin then starts UnityAds and moves on to Admob.
        show(m, null);
        show(m, "v4");
        DoodleAds.videoShowStrategy = DoodleAds.VideoShowStrategy.RoundRobin;
        show(m, null);
        show(m, null);
        assertEquals(Arrays.asList("start UnityAds", "start UnityAds", "start UnityAds", "start Admob"), starts());
    }

    @Test
    public void secondShowWithinTheIntervalIsRefused() {
        VideoAdsManager m = start(admob("a7"), unity("v7"));
        // The second call comes at once, inside the minimum show interval, so only one start is
        // recorded.
        m.showVideoAds();
        m.showVideoAds();
        idle(0);
        assertEquals(Arrays.asList("start Admob"), starts());
    }

    @Test
    public void showWithNoSlotYetIsNoErrorAndWithNothingLoadedReloads() {
        game.configs = new DAdsConfig[]{admob("")};
        VideoAdsManager m = new VideoAdsManager(game);
        // Called before any slot exists; this only has to not throw.
        m.showVideoAds();
        idle(DoodleAds.TIME_VIDEOADS_DELAY);
        AdsBase slot = m.getAds()[0];
        assertEquals(3, slot.state);
        // With the only slot failed at state 3, a show reloads it and leaves state 1.
        m.showVideoAds();
        assertEquals(1, slot.state);
    }

    @Test
    public void v5TheGameHearsStartCloseOrSkipAndEarlierSlotsReload() {
        manifest("app", 12451000);
        VideoAdsManager m = start(admob(""), admob("a6"));
        // Closing slot 1 straight through its callback, with no show, is heard as skipped. It and
        // the failed slot 0 both go back to state 1.
        AdsBase[] ads = m.getAds();
        ((VideoAdmobSingle) ads[1]).mAdCallBack.onRewardedAdClosed();
        assertEquals(1, ads[0].state);
        assertEquals(1, ads[1].state);
        idle(0);
        m.showVideoAds();
        idle(0);
        // idle(0) lets slot 1 finish reloading and report ready. The show then plays it through
        // start and closed and loads it once more.
        assertEquals(Arrays.asList("ready Admob", "skipped Admob", "ready Admob", "start Admob", "closed Admob",
                "ready Admob"), game.events);
    }

    @Test
    public void v6ResumeReloadsAndDestroyFreesTheSlots() {
        VideoAdsManager m = start(admob(""), unity("v6"));
        m.onPause();
        // Resuming reloads the failed Admob slot while UnityAds stays ready; destroy leaves
        // nothing ready.
        m.onResume();
        assertEquals(1, m.getAds()[0].state);
        assertTrue(m.isVideoAdsReady("v6"));
        m.onDestroy();
        assertFalse(m.isVideoAdsReady("v6"));
    }
}
