/*
 * Tests call start in setUp, which also fixes the configuration the kit reads, so every test sees
 * the same endpoint URLs and the 200 ms log interval. awaitRequests polls the exchange's request
 * list for a test's own requests, and TestWaterfall keeps entries sorted by price.
 */
package com.facebook.biddingkit;

import static org.junit.Assert.fail;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import exchange.StandInExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's side in the kit's tests: BiddingKit initialized once per test JVM with a configuration
 * pointing at the stand-in exchange, and a waterfall of the app's own.
 */
public class TestApp {

  private static StandInExchange sExchange;

  /**
   * sExchange is assigned before init because configuration builds its URLs from it. Later calls
   * return the same exchange and skip init.
   */
  public static synchronized StandInExchange start() throws IOException {
    if (sExchange == null) {
      sExchange = StandInExchange.start();
      BiddingKit.init(RuntimeEnvironment.getApplication(), configuration());
    }
    return sExchange;
  }

  public static String configuration() {
    // With interval_ms at 200, log posts to /log can arrive among bid requests, so matchers in the
    // tests leave /log out or match other paths.
    return "{\"auction\":{\"timeout_ms\":3000},"
        + "\"facebook\":{\"bid_url\":\"" + sExchange.url("/facebook") + "\",\"notify_url\":\""
        + sExchange.url("/facebook/notify") + "\"},"
        + "\"tapjoy\":{\"bid_url\":\"" + sExchange.url("/tapjoy") + "\"},"
        + "\"chartboost\":{\"bid_url\":\"" + sExchange.url("/chartboost") + "\"},"
        + "\"logging\":{\"url\":\"" + sExchange.url("/log") + "\",\"interval_ms\":200}}";
  }

  /** Waits up to 5 s for count requests, after the first `from` ones, that match. */
  public static List<StandInExchange.Request> awaitRequests(
      int from, int count, Predicate<StandInExchange.Request> match) throws InterruptedException {
    List<StandInExchange.Request> found = new ArrayList<>();
    // 100 passes 50 ms apart make the 5 s. Each pass rebuilds the matches from every request after
    // from and returns as soon as at least count match. The result can therefore hold more than
    // count, and a count of 0 returns on the first pass.
    for (int i = 0; i < 100; i++) {
      List<StandInExchange.Request> all = sExchange.requests();
      found.clear();
      for (StandInExchange.Request request : all.subList(from, all.size())) {
        if (match.test(request)) {
          found.add(request);
        }
      }
      if (found.size() >= count) {
        return found;
      }
      Thread.sleep(50);
    }
    fail("Expected " + count + " requests, got " + found);
    // fail throws, so this return only gives the method a value to return.
    return found;
  }

  /** A waterfall kept in price order, highest first. */
  public static class TestWaterfall implements Waterfall {
    public final List<WaterfallEntry> mEntries = new ArrayList<>();

    public TestWaterfall add(final String name, final double cpmCents) {
      WaterfallEntry entry = new WaterfallEntry() {
        public double getCPMCents() {
          return cpmCents;
        }

        public String getEntryName() {
          return name;
        }

        public String toString() {
          return name + ":" + cpmCents;
        }
      };
      // Skips every entry priced at or above the new one, so ties keep insertion order. For
      // example, [fixed:150] plus T at 200 stops at 0, giving [T:200, fixed:150]; C at 100 then
      // goes to the end.
      int i = 0;
      while (i < mEntries.size() && mEntries.get(i).getCPMCents() >= cpmCents) {
        i++;
      }
      mEntries.add(i, entry);
      return this;
    }

    public Waterfall createWaterfallCopy() {
      TestWaterfall copy = new TestWaterfall();
      // A new list over the same entries, so inserting into the copy leaves this waterfall
      // unchanged.
      copy.mEntries.addAll(mEntries);
      return copy;
    }

    public void insert(Bid bid) {
      // getPrice is in cents here: an exchange price of 3.0 is inserted as 300.0 in AuctionTest.
      add(bid.getBidderName(), bid.getPrice());
    }

    public Iterable<WaterfallEntry> entries() {
      return mEntries;
    }

    public String toString() {
      return mEntries.toString();
    }
  }
}
