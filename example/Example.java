/*
 * The library's example, run by `mvn -B test -Pexample` on Robolectric as the Android host. It
 * plays the game's part for the video-ads helper and the app's part for the auction library,
 * against the stand-ins in stubs/, and prints what happens.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.doodlemobile.helper.AdsType;
import com.doodlemobile.helper.DAdsConfig;
import com.doodlemobile.helper.DoodleAds;
import com.doodlemobile.helper.DoodleAdsListener;
import com.doodlemobile.helper.VideoAdsManager;
import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.chartboost.ChartboostBidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.ChartboostAdFormat;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import exchange.StandInExchange;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Android classes and a main looper that this test advances by
 * hand through idle().
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  /** The game's activity, with one AdMob and one Unity Ads video config. */
  public static class GameActivity extends Activity implements DoodleAdsListener {
    /**
     * The helper uses the activity returned here; for example, UnityAdsManager initializes Unity
     * Ads and shows its videos on it.
     */
    public Activity getActivity() {
      return this;
    }

    /**
     * AdMob is listed first, then Unity Ads. The Unity config's placement names the Unity
     * placement. AdsBase.checkShowPlace also limits that slot to the place of the same name, while
     * the AdMob config has no placement and serves every place.
     */
    public DAdsConfig[] getVideoAdsConfigs() {
      DAdsConfig admob = new DAdsConfig();
      admob.type = AdsType.Admob;
      admob.id = "game-admob-rewarded-unit";
      DAdsConfig unity = new DAdsConfig();
      unity.type = AdsType.UnityAds;
      unity.id = "game-unity-id";
      unity.placement = "rewardedVideo";
      return new DAdsConfig[] {admob, unity};
    }

    public void onVideoAdsReady(AdsType type) {
      System.out.println("game: video ready from " + type);
    }

    public void onVideoShowStart(AdsType type) {
      System.out.println("game: video started from " + type);
    }

    public void onVideoAdsSkipped(AdsType type) {
      System.out.println("game: video skipped from " + type);
    }

    /**
     * UnityAdsManager calls this only when a video finishes as COMPLETED; any other finish goes to
     * onVideoAdsSkipped.
     */
    public void onVideoAdsClosed(AdsType type) {
      System.out.println("game: video closed with reward from " + type);
    }
  }

  /** The app's waterfall: entries kept highest price first, bids inserted by price. */
  public static class AppWaterfall implements Waterfall {
    /**
     * Entries are kept in falling CPM order, so the first entry is the top of the waterfall.
     */
    private final List<WaterfallEntry> mEntries = new ArrayList<>();

    /**
     * Finds the first entry priced below the new one and inserts there. For example, adding 120 to
     * [200, 50] skips 200, stops at 50 and gives [200, 120, 50]. Because the test is >=, a tie
     * goes after the entries already at that price. It returns this so calls can be chained.
     */
    AppWaterfall add(final String name, final double cpmCents) {
      int i = 0;
      while (i < mEntries.size() && mEntries.get(i).getCPMCents() >= cpmCents) {
        i++;
      }
      mEntries.add(i, new WaterfallEntry() {
        public double getCPMCents() {
          return cpmCents;
        }

        public String getEntryName() {
          return name;
        }
      });
      return this;
    }

    /**
     * The copy has its own list that holds the same entry objects, so inserting into the copy
     * leaves this waterfall unchanged.
     */
    public Waterfall createWaterfallCopy() {
      AppWaterfall copy = new AppWaterfall();
      copy.mEntries.addAll(mEntries);
      return copy;
    }

    /**
     * A bid joins under its bidder's name at its price, which Bid gives as CPM in cents, the same
     * unit as the entries.
     */
    public void insert(Bid bid) {
      add(bid.getBidderName(), bid.getPrice());
    }

    public Iterable<WaterfallEntry> entries() {
      return mEntries;
    }
  }

  @Test
  public void run() throws Exception {
    videoAds();
    auctions();
  }

  /**
   * idleFor runs the main-looper tasks that fall due within ms of the Robolectric clock; idle(0)
   * runs only those already due.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void videoAds() throws Exception {
    System.out.println("== Video ads");
    GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    // The strategy is a static field on DoodleAds, so it is set before the manager is built and
    // stays set for the rest of the process.
    DoodleAds.videoShowStrategy = DoodleAds.VideoShowStrategy.RoundRobin;
    VideoAdsManager videoAds = new VideoAdsManager(game);
    // Advances the looper by the helper's slot-creation delay, so the slots exist before the first
    // show.
    idle(DoodleAds.TIME_VIDEOADS_DELAY);
    for (int show = 1; show <= 2; show++) {
      // Waits in real time for the manager's minimum show interval before each of the two shows.
      Thread.sleep(VideoAdsManager.TIME_MIN_SHOW_INTERVAL);
      System.out.println("game: show video " + show);
      videoAds.showVideoAds();
      // Runs whatever the show posted to the main looper, so its callbacks print before the next
      // step.
      idle(0);
    }
  }

  private void auctions() throws Exception {
    System.out.println("== Auctions");
    StandInExchange exchange = StandInExchange.start();
    exchange.setPrice("/facebook/bid", 2.40);
    exchange.setPrice("/tapjoy/bid", 1.80);
    exchange.setPrice("/chartboost/bid", 0.90);
    exchange.setPrice("facebook", 1.20);
    exchange.setPrice("tapjoy", 2.10);
    // This must run before the bidders are built. The ChartboostBidder constructor reads
    // BiddingKit.getConfiguration(), and its Builder reads the global timeout when it is created.
    // FacebookConfig takes bid_url and notify_url from the facebook object. Chartboost gets only a
    // bid URL because its notify calls do nothing.
    BiddingKit.init(RuntimeEnvironment.getApplication(), "{\"auction\":{\"timeout_ms\":1000},"
        + "\"facebook\":{\"bid_url\":\"" + exchange.url("/facebook/bid")
        + "\",\"notify_url\":\"" + exchange.url("/facebook/notify") + "\"},"
        + "\"tapjoy\":{\"bid_url\":\"" + exchange.url("/tapjoy/bid") + "\"},"
        + "\"chartboost\":{\"bid_url\":\"" + exchange.url("/chartboost/bid") + "\"},"
        + "\"logging\":{\"url\":\"" + exchange.url("/log") + "\",\"interval_ms\":500}}");

    runAuction("client", null);
    runAuction("remote", exchange.url(""));
    // The one-second wait is longer than the 500 ms logging interval set above, so late posts such
    // as the notifications reach the exchange before its requests are listed.
    Thread.sleep(1000);
    System.out.println("exchange received:");
    for (StandInExchange.Request request : exchange.requests()) {
      System.out.println("  " + request);
    }
    exchange.stop();
  }

  /**
   * Each run builds a fresh auction with three bidders and a fresh waterfall, so the client and
   * remote runs share no state.
   */
  private static void runAuction(String kind, String remoteUrlBase) throws Exception {
    Auction auction = new Auction.Builder()
        .addBidder(new FacebookBidder.Builder("app-fb-id", "app-fb-placement",
            FacebookAdBidFormat.REWARDED_VIDEO, "fb-bid-token").build())
        .addBidder(new TapjoyBidder.Builder("app-tj-key", "app-tj-placement",
            TapjoyAdFormat.REWARDED_VIDEO, "tj-bid-token").build())
        .addBidder(new ChartboostBidder.Builder("app-cb-id", "app-cb-placement",
            ChartboostAdFormat.REWARDED).build())
        .build();
    // These are the app's own entries at 200 and 50 cents; bids are inserted among them by price.
    AppWaterfall waterfall = new AppWaterfall().add("admob-high", 200).add("admob-low", 50);
    // The queue hands the finished waterfall from the auction's callback to this thread, whichever
    // thread the callback runs on.
    BlockingQueue<Waterfall> result = new LinkedBlockingQueue<>();
    if (remoteUrlBase == null) {
      auction.startAuction(waterfall, result::add);
    } else {
      auction.startRemoteAuction(remoteUrlBase, waterfall, result::add);
    }
    Waterfall copy = result.poll(5, TimeUnit.SECONDS);
    System.out.println("app: " + kind + " auction waterfall:");
    WaterfallEntry top = null;
    for (WaterfallEntry entry : copy.entries()) {
      // Keeps the first entry the waterfall yields, which for an AppWaterfall is its highest
      // price.
      top = top == null ? entry : top;
      System.out.println("  " + entry.getEntryName() + " " + entry.getCPMCents() + " cents");
    }
    System.out.println("app: shows " + top.getEntryName() + ", notifying the display winner");
    // FacebookNotifier posts a display_winner carrying this entry's name and price, while
    // ChartboostBidder's notify does nothing.
    auction.notifyDisplayWinner(top);
  }
}
