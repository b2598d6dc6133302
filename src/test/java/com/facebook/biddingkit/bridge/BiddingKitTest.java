/*
 * Checks that BiddingKit.init rejects a null context and, once TestApp.start has run, exposes the
 * Robolectric application and TestApp's configuration. It then waits until background logging
 * installs a CrashReportHandler, checks that the global timeout changes from DEFAULT_TIMEOUT_MS to
 * 3000 after an auction runs, and checks that "Auction started" is logged only after
 * setDebugBuild(true).
 */
package com.facebook.biddingkit.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.facebook.biddingkit.TestApp;
import com.facebook.biddingkit.TestApp.TestWaterfall;
import com.facebook.biddingkit.auction.Auction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BiddingKitTest {

  /**
   * True if any message captured under the "Auction" tag starts with "Auction started".
   */
  private static boolean loggedAuctionStart() {
    return ShadowLog.getLogsForTag("Auction").stream()
        .anyMatch(log -> log.msg.startsWith("Auction started"));
  }

  @Test
  public void initKeepsAppContextConfigurationAndTimeoutAndSetsDebugLogging() throws Exception {
    // Runs before TestApp.start, so the rejection happens before anything is initialized.
    assertThrows(IllegalArgumentException.class, () -> BiddingKit.init(null, "{}"));
    TestApp.start();
    assertSame(RuntimeEnvironment.getApplication(), BiddingKit.getAppContext());
    assertEquals(TestApp.configuration(), BiddingKit.getConfiguration());
    // Logging starts in the background and installs the crash handler last.
    while (Thread.getDefaultUncaughtExceptionHandler() == null || !Thread
        .getDefaultUncaughtExceptionHandler().getClass().getSimpleName().equals("CrashReportHandler")) {
      // Polls every 20 ms with no limit, so the test waits as long as the handler takes to appear.
      Thread.sleep(20);
    }

    assertEquals(BiddingKit.DEFAULT_TIMEOUT_MS, BiddingKit.getGlobalTimeoutMs());
    new Auction.Builder().build().startAuction(new TestWaterfall(), w -> { });
    assertEquals(3000, BiddingKit.getGlobalTimeoutMs());
    // With debug build off, the first auction logs no start message.
    assertFalse(loggedAuctionStart());

    BiddingKit.setDebugBuild(true);
    new Auction.Builder().build().startAuction(new TestWaterfall(), w -> { });
    // The captured log still holds the first auction's messages, so the false result above shows
    // that only this second auction logged the message.
    assertTrue(loggedAuctionStart());
  }
}
