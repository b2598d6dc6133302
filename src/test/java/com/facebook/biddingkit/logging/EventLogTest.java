/*
 * Runs a Tapjoy auction against a StandInExchange that bids 2.0 at "/tapjoy", then passes a
 * made-up crash to the installed CrashReportHandler. The test polls the exchange's "/log" requests
 * until it finds both an auction event and a crash event. It checks the Tapjoy bid and the crash
 * trace in those events, then waits for the local event database to empty.
 */
package com.facebook.biddingkit.logging;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.TestApp;
import com.facebook.biddingkit.TestApp.TestWaterfall;
import com.facebook.biddingkit.auction.Auction;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.tapjoy.TapjoyBidder;

import exchange.StandInExchange;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

  @Test
  public void auctionEventAndKitCrashReachLoggingUrlAndLeaveDatabase() throws Exception {
    StandInExchange exchange = TestApp.start();
    // 2.0 dollars CPM becomes the 200 cents asserted below.
    exchange.setPrice("/tapjoy", 2.0);
    // The handler is installed in the background; without this wait, the direct call below would
    // reach whatever default handler exists, or null.
    while (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
      Thread.sleep(20);
    }
    BlockingQueue<Object> done = new LinkedBlockingQueue<>();
    new Auction.Builder()
        .addBidder(new TapjoyBidder.Builder("key", "placement", TapjoyAdFormat.REWARDED_VIDEO,
            "token").build())
        .build().startAuction(new TestWaterfall(), done::add);
    // Waits up to 5 s for the waterfall result and ignores it, so a timeout does not fail the test
    // here.
    done.poll(5, SECONDS);
    Throwable crash = new IllegalStateException("kit crash");
    // Its only frame is in the kit's Auction class, so the trace points into the kit.
    crash.setStackTrace(new StackTraceElement[] {
        new StackTraceElement("com.facebook.biddingkit.auction.Auction", "run", "Auction.java", 1)});
    // Calls the handler directly on this thread, so the test itself keeps running.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    JSONObject auctionEvent = null;
    String crashTrace = null;
    // Up to 100 passes with a 50 ms pause each; the loop stops early once both events have been
    // seen.
    for (int tries = 0; tries < 100 && (auctionEvent == null || crashTrace == null); tries++) {
      for (StandInExchange.Request sent : TestApp.awaitRequests(0, 1, r -> r.path.equals("/log"))) {
        JSONArray events = new JSONObject(sent.body).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
          JSONObject event = events.getJSONObject(i);
          // Keeps the latest event that carries "bidders"; other events leave the earlier match in
          // place.
          auctionEvent = event.has("bidders") ? event : auctionEvent;
          crashTrace = event.has("crash") ? event.getString("crash") : crashTrace;
        }
      }
      Thread.sleep(50);
    }
    // If no auction event arrived, auctionEvent is still null and this line fails the test with a
    // NullPointerException.
    JSONObject tapjoy = auctionEvent.getJSONObject("bidders").getJSONObject("TAPJOY_BIDDER");
    assertEquals(200.0, tapjoy.getDouble("cpm_cents"), 0);
    assertEquals("success", tapjoy.get("result"));
    // Passes the trace as the assertion message, so a failure shows the text that was actually
    // sent.
    assertTrue(crashTrace, crashTrace.startsWith("java.lang.IllegalStateException: kit crash"));
    // Polls up to 100 times at 50 ms until readEvents(10) returns no events.
    for (int i = 0; i < 100 && !EventLogDatabaseAdapter.readEvents(10).isEmpty(); i++) {
      Thread.sleep(50);
    }
    assertTrue(EventLogDatabaseAdapter.readEvents(10).isEmpty());
  }
}
