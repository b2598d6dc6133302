/*
 * Runs Auction, FacebookBidder, TapjoyBidder and ChartboostBidder against the exchange shared
 * through TestApp. Covers client auctions, remote auctions made through one server call, the
 * notices after bidder and display winners, and standalone bids carrying their own notifier.
 * Prices are set per exchange path or remote name before each auction. Each test reads back only
 * the requests from mMark onward. Small loopback servers cover endpoints that answer badly or must
 * hold requests open.
 */
package com.facebook.biddingkit.auction;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.TestApp;
import com.facebook.biddingkit.TestApp.TestWaterfall;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.chartboost.ChartboostBidder;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.ChartboostAdFormat;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import exchange.StandInExchange;
import exchange.StandInExchange.Request;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {

  private StandInExchange mExchange;
  private int mMark;

  @Before
  public void setUp() throws Exception {
    mExchange = TestApp.start();
    // Removes prices left by earlier tests, so a bidder given no price here makes no bid.
    mExchange.clearPrices();
    // Requests already at the exchange, from earlier tests or log posts, sit before this mark and
    // are skipped by await.
    mMark = mExchange.requests().size();
  }

  private static Bidder facebook(String bidUrlOverride) {
    // The double-brace subclass calls setBidUrlOverride before build. null keeps the configured
    // bid URL, /facebook on the exchange.
    return new FacebookBidder.Builder("fb-app", "fb-placement", FacebookAdBidFormat.REWARDED_VIDEO,
        "fb-token") {{
          setBidUrlOverride(bidUrlOverride);
        }}.build();
  }

  private static Bidder tapjoy() {
    return new TapjoyBidder.Builder("tj-key", "tj-placement", TapjoyAdFormat.REWARDED_VIDEO,
        "tj-token").build();
  }

  private static Bidder chartboost() {
    return new ChartboostBidder.Builder("cb-app", "cb-placement", ChartboostAdFormat.REWARDED)
        .build();
  }

  /**
   * A null base runs a client auction, otherwise a remote one at that base. The result is taken
   * from a queue, waiting up to 5 s, since the callback may come on another thread. The waterfall
   * passed in must stay [fixed:150.0], because the auction fills a copy.
   */
  private static TestWaterfall run(Auction auction, String remoteUrlBase) throws Exception {
    BlockingQueue<Waterfall> result = new LinkedBlockingQueue<>();
    TestWaterfall waterfall = new TestWaterfall().add("fixed", 150);
    if (remoteUrlBase == null) {
      auction.startAuction(waterfall, result::add);
    } else {
      auction.startRemoteAuction(remoteUrlBase, waterfall, result::add);
    }
    TestWaterfall copy = (TestWaterfall) result.poll(5, SECONDS);
    assertEquals("[fixed:150.0]", waterfall.toString());
    return copy;
  }

  private List<Request> await(int count, String method, String pathStart) throws Exception {
    return TestApp.awaitRequests(mMark, count,
        r -> r.method.equals(method) && r.path.startsWith(pathStart));
  }

  private static String server(HttpHandler handler) throws Exception {
    // Port 0 on loopback takes any free port, and the returned base URL carries the port chosen.
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", handler);
    // A cached pool lets handlers run side by side. The latch in
    // standaloneBidsAtOnceEachNotifyTheirOwnAuction needs this: on a single thread the first
    // handler would block the second.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
  }

  /** A server that answers every request with status 500 and a body that is not JSON. */
  private static String brokenServer() throws Exception {
    return server(http -> {
      // 9 is the byte length of the body written below.
      http.sendResponseHeaders(500, 9);
      http.getResponseBody().write("{not json".getBytes());
      http.close();
    });
  }

  @Test
  public void clientAuctionInsertsEveryBidAndNotifiesBidderWinner() throws Exception {
    mExchange.setPrice("/facebook", 3.0);
    mExchange.setPrice("/tapjoy", 2.0);
    mExchange.setPrice("/chartboost", 1.0);
    Auction auction = new Auction.Builder()
        .addBidder(facebook(null)).addBidder(tapjoy()).addBidder(chartboost()).build();

    // Prices of 3.0, 2.0 and 1.0 become 300, 200 and 100 cents, placed around the fixed 150 entry
    // by price.
    assertEquals("[FACEBOOK_BIDDER:300.0, TAPJOY_BIDDER:200.0, fixed:150.0, CHARTBOOST_BIDDER:100.0]",
        run(auction, null).toString());
    // TapjoyBidder and ChartboostBidder send the same id, the auction's own.
    String auctionId = new JSONObject(await(1, "POST", "/tapjoy").get(0).body).getString("id");
    assertEquals(auctionId, new JSONObject(await(1, "POST", "/chartboost").get(0).body).get("id"));
    // FacebookBidder's bidder_winner notice repeats that id as auction_id, with the winner's name
    // and its price in cents.
    JSONObject notice = new JSONObject(await(1, "POST", "/facebook/notify").get(0).body);
    assertEquals(auctionId, notice.get("auction_id"));
    assertEquals("bidder_winner", notice.get("notification_type"));
    assertEquals("FACEBOOK_BIDDER", notice.get("winner_name"));
    assertEquals(300.0, notice.getDouble("bid_price_cents"), 0);
    // An Auction runs only once: a second startAuction throws IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> auction.startAuction(new TestWaterfall(), w -> { }));
  }

  @Test
  public void bidderWithoutBidOrPastTimeoutIsLeftOut() throws Exception {
    mExchange.setPrice("/chartboost", 1.0);
    // A socket with a backlog of 1 that never accepts. The connection is queued but no reply
    // comes, so FacebookBidder's request outlasts the 3000 ms auction timeout.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String silentUrl = "http://" + silent.getInetAddress().getHostAddress() + ":"
          + silent.getLocalPort() + "/";
      Auction auction = new Auction.Builder()
          .addBidder(facebook(silentUrl)).addBidder(tapjoy()).addBidder(chartboost()).build();

      // TapjoyBidder has no price and so no bid; only ChartboostBidder's 100 joins the fixed
      // entry.
      assertEquals("[fixed:150.0, CHARTBOOST_BIDDER:100.0]", run(auction, null).toString());
    }
  }

  @Test
  public void displayWinnerCallsTapjoyWinUrlAndDefaultFacebookNotifier() throws Exception {
    mExchange.setPrice("/tapjoy", 2.0);
    Auction auction = new Auction.Builder().addBidder(tapjoy()).build();
    TestWaterfall result = run(auction, null);
    auction.notifyDisplayWinner(result.mEntries.get(0));

    String auctionId = new JSONObject(await(1, "POST", "/tapjoy").get(0).body).getString("id");
    // The win URL is fetched with GET at the exchange and carries the auction id and the price as
    // bid, 2.0.
    assertEquals("/win?auction=" + auctionId + "&price=2.0", await(1, "GET", "/").get(0).path);
    // A FacebookBidder notifier posts both bidder_winner and display_winner even though no
    // FacebookBidder took part. Their order is not fixed, so the two bodies are checked together,
    // and neither carries bid_price_cents.
    List<Request> notices = await(2, "POST", "/facebook/notify");
    String both = notices.get(0).body + notices.get(1).body;
    assertTrue(both, both.contains("\"bidder_winner\"") && both.contains("\"display_winner\""));
    assertTrue(both, both.contains(auctionId) && !both.contains("bid_price_cents"));
  }

  @Test
  public void displayWinnerTellsLosingTapjoyAndFacebookBidder() throws Exception {
    mExchange.setPrice("/facebook", 3.0);
    mExchange.setPrice("/tapjoy", 2.0);
    Auction auction = new Auction.Builder().addBidder(tapjoy()).addBidder(facebook(null)).build();
    TestWaterfall result = run(auction, null);
    auction.notifyDisplayWinner(result.mEntries.get(0));

    // FacebookBidder wins at 300 cents, so TapjoyBidder's loss URL carries the winning price, 3.0;
    // the reason code is compared as it stands.
    assertEquals("/loss?reason=102&price=3.0", await(1, "GET", "/").get(0).path);
    JSONObject notice = new JSONObject(TestApp.awaitRequests(mMark, 1,
        r -> r.path.equals("/facebook/notify") && r.body.contains("display_winner")).get(0).body);
    assertEquals("FACEBOOK_BIDDER", notice.get("winner_name"));
    assertEquals(300.0, notice.getDouble("winner_price_cents"), 0);
  }

  @Test
  public void remoteAuctionPostsEveryPayloadOnceAndInsertsKnownBids() throws Exception {
    // Remote prices are keyed by remote name, without the leading slash used by the client paths.
    mExchange.setPrice("facebook", 2.5);
    mExchange.setPrice("tapjoy", 1.2);
    Auction auction = new Auction.Builder()
        .addBidder(facebook(null)).addBidder(tapjoy()).addBidder(chartboost()).build();
    // An empty base URL is refused before the null waterfall and callback are touched.
    assertThrows(IllegalArgumentException.class, () -> auction.startRemoteAuction("", null, null));

    assertEquals("[FACEBOOK_BIDDER:250.0, fixed:150.0, TAPJOY_BIDDER:120.0]",
        run(auction, mExchange.url("")).toString());
    // A count of 0 returns at once with every non-log request since the mark. That must be exactly
    // one POST to /bks/auction, so no bidder called its own endpoint.
    List<Request> requests = TestApp.awaitRequests(mMark, 0, r -> !r.path.equals("/log"));
    assertEquals(1, requests.size());
    assertEquals("/bks/auction", requests.get(0).path);
    JSONObject bidderData = new JSONObject(requests.get(0).body).getJSONObject("bidder_data");
    // bidder_data holds one entry per bidder under its remote name, in addBidder order; the
    // replace calls turn the JSON name array into list text.
    assertEquals("[facebook, tapjoy, chartboost]", bidderData.names().toString()
        .replace("\"", "").replace(",", ", "));
  }

  @Test
  public void remoteAuctionWithEmptyOrBrokenReplyKeepsWaterfall() throws Exception {
    mExchange.setPrice("tapjoy", 1.2);
    // Posting under /quiet brings back no bids, and a 500 reply whose body is not JSON is ignored
    // the same way. Either way the waterfall comes back as it was.
    assertEquals("[fixed:150.0]",
        run(new Auction.Builder().addBidder(tapjoy()).build(), mExchange.url("/quiet")).toString());
    assertEquals("[fixed:150.0]",
        run(new Auction.Builder().addBidder(tapjoy()).build(), brokenServer()).toString());
  }

  @Test
  public void displayWinnerAfterRemoteAuctionPostsToServer() throws Exception {
    mExchange.setPrice("tapjoy", 1.7);
    Auction auction = new Auction.Builder().addBidder(tapjoy()).build();
    TestWaterfall result = run(auction, mExchange.url(""));
    auction.notifyDisplayWinner(result.mEntries.get(0));

    // After a remote auction, the display winner goes to the server's /bks/notifyDisplay with the
    // name, the price in cents, and notification_data of remote name and price.
    JSONObject notice = new JSONObject(await(1, "POST", "/bks/notifyDisplay").get(0).body);
    assertEquals("TAPJOY_BIDDER", notice.get("name"));
    assertEquals(170.0, notice.getDouble("clearing_price_cents"), 0);
    assertEquals("tapjoy:1.7;", notice.get("notification_data"));
  }

  private static BidderWithNotifier standaloneBidder(String bidUrlOverride) {
    return new FacebookBidder.Builder("fb-app", "fb-placement",
        FacebookAdBidFormat.INTERSTITIAL, "fb-token") {{
          setBidUrlOverride(bidUrlOverride);
        }}.buildWithNotifier();
  }

  private static BlockingQueue<Object> retrieveStandaloneBid(BidderWithNotifier bidder) {
    // The queue gets either the BidWithNotification or the failure reason, so each test polls one
    // object and casts it or compares it.
    BlockingQueue<Object> result = new LinkedBlockingQueue<>();
    bidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
      public void handleBidResponse(BidWithNotification bid) {
        result.add(bid);
      }

      public void handleBidResponseFailure(String reason) {
        result.add(reason);
      }
    });
    return result;
  }

  @Test
  public void standaloneFacebookBidCarriesItsNotifier() throws Exception {
    mExchange.setPrice("/facebook", 0.8);
    // An exchange price of 0.8 gives 80.0 cents in USD.
    BidWithNotification bid =
        (BidWithNotification) retrieveStandaloneBid(standaloneBidder(null)).poll(5, SECONDS);
    assertEquals(80.0, bid.getPrice(), 0);
    assertEquals("USD", bid.getCurrency());
    assertNotNull(bid.getNotifier());
    // A bid made outside an auction marks its request under ext with bidding_kit_source
    // standalone.
    assertEquals("standalone", new JSONObject(await(1, "POST", "/facebook").get(0).body)
        .getJSONObject("ext").get("bidding_kit_source"));
  }

  @Test
  public void standaloneBidsAtOnceEachNotifyTheirOwnAuction() throws Exception {
    Set<String> requestIds = ConcurrentHashMap.newKeySet();
    CountDownLatch bothArrived = new CountDownLatch(2);
    String bidUrl = server(http -> {
      try {
        // Each handler records the request id, then waits until both requests have arrived, so the
        // test passes only if both bids are in flight at once.
        requestIds.add(new JSONObject(new String(http.getRequestBody().readAllBytes()))
            .getString("id"));
        bothArrived.countDown();
        bothArrived.await(5, SECONDS);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // A fixed reply holding one bid at price 1 in USD.
      byte[] bid = "{\"cur\":\"USD\",\"seatbid\":[{\"bid\":[{\"price\":1,\"adm\":\"ad\"}]}]}"
          .getBytes();
      http.sendResponseHeaders(200, bid.length);
      http.getResponseBody().write(bid);
      http.close();
    });
    BidderWithNotifier bidder = standaloneBidder(bidUrl);
    BlockingQueue<Object> first = retrieveStandaloneBid(bidder);
    BlockingQueue<Object> second = retrieveStandaloneBid(bidder);
    // Calls each bid's own notifier once.
    for (BlockingQueue<Object> result : List.of(first, second)) {
      ((BidWithNotification) result.poll(5, SECONDS)).getNotifier()
          .notifyBidderWinner("", new TestWaterfall());
    }
    Set<String> noticeIds = new HashSet<>();
    for (Request notice : await(2, "POST", "/facebook/notify")) {
      noticeIds.add(new JSONObject(notice.body).getString("auction_id"));
    }
    assertEquals(2, requestIds.size());
    // There are two different request ids, and the notices carry exactly those as auction_id, so
    // each notifier keeps its own bid's id.
    assertEquals(requestIds, noticeIds);
  }

  @Test
  public void standaloneFacebookBidFailsWithoutBidOrOnErrorStatus() throws Exception {
    // With no price set the exchange gives no bid, reported as a plain failure. A 500 reply names
    // INTERNAL_ERROR, the HttpStatusCode for that status.
    assertEquals("Failed to get a bid",
        retrieveStandaloneBid(standaloneBidder(null)).poll(5, SECONDS));
    assertEquals("Failed to get a bid with INTERNAL_ERROR http status code",
        retrieveStandaloneBid(standaloneBidder(brokenServer())).poll(5, SECONDS));
  }
}
