/*
 * Runs a local auction by sending every bidder's bid request to a shared executor at once. It then
 * waits on a latch bounded by the configured timeout and collects whatever bids are ready. Each
 * bidder's outcome (success, no bid, timeout or exception) is recorded in one EventLog, which is
 * saved once per auction. The protected logging helpers are reused by RemoteAuctionRunner, which
 * extends this class.
 */
package com.facebook.biddingkit.auction;

import android.annotation.SuppressLint;
import android.util.Pair;

import androidx.annotation.WorkerThread;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.logging.EventLog;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Controls the requesting of all {@link Bid} objects.
 */
class AuctionRunner {

  private static final String TAG = "AuctionRunner";

  /**
   * Collections.shuffle reorders the caller's list in place, so the Auction's own bidder list,
   * later used for winner notifications, keeps the shuffled order.
   */
  protected static List<Bid> getBids(
      final String auctionId,
      List<Bidder> bidders,
      final AuctionConfig configuration) {
    // Shuffle the bidder order
    Collections.shuffle(bidders);
    HashMap<Bidder, Future<Pair<Bid, Long>>> bidderFutureMap = getPendingBiddingRequestsMap(
        bidders,
        auctionId,
        configuration
    );
    return getBidsFromFuture(bidderFutureMap, auctionId);
  }

  private static HashMap<Bidder, Future<Pair<Bid, Long>>> getPendingBiddingRequestsMap(
      List<Bidder> bidders,
      final String auctionId,
      AuctionConfig configuration) {
    final HashMap<Bidder, Future<Pair<Bid, Long>>> currentBiddingRequests = new HashMap<>();
    int totalNumberOfBidders = bidders.size();
    final CountDownLatch countDownLatch = new CountDownLatch(totalNumberOfBidders);
    for (final Bidder bidder : bidders) {
      // Each bidder runs as its own task, so requests proceed in parallel and one slow bidder does
      // not delay the others from starting.
      Future<Pair<Bid, Long>> pendingRequest = MultiAsyncTaskExecutor.SCHEDULED_EXECUTOR.submit(
          new Callable<Pair<Bid, Long>>() {
            @Override
            public Pair<Bid, Long> call() {
              long startTime = System.currentTimeMillis();
              if (bidder instanceof InternalAuctionBidderWithNotifier) {
                Bid bid = ((InternalAuctionBidderWithNotifier) bidder).requestBid(auctionId);
                // Latency is measured from when the task starts running, so time spent queued in
                // the executor is not counted.
                long latency = System.currentTimeMillis() - startTime;
                countDownLatch.countDown();
                return new Pair<>(bid, latency);
              }

              return null;
            }
          });
      currentBiddingRequests.put(bidder, pendingRequest);
    }

    try {
      // The wait ends either when the latch reaches zero or when the timeout passes; await's
      // boolean result is ignored, so both cases continue the same way.
      countDownLatch.await(configuration.getTimeoutMs(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException ignored) {
      BkLog.d(TAG, "Auction ID: " + auctionId + " timed out after " + configuration.getTimeoutMs() + "ms");
    }
    return currentBiddingRequests;
  }

  @SuppressLint("CatchGeneralException")
  @WorkerThread
  private static List<Bid> getBidsFromFuture(
      HashMap<Bidder, Future<Pair<Bid, Long>>> currentBiddingRequests,
      String auctionId) {
    List<Bid> bids = new LinkedList<>();
    EventLog eventLog = new EventLog();
    for (Map.Entry<Bidder, Future<Pair<Bid, Long>>> entry : currentBiddingRequests.entrySet()) {
      Bidder bidder = entry.getKey();
      Future<Pair<Bid, Long>> future = entry.getValue();
      try {
        // The latch was already awaited, so only wait a short extra time for each bid.
        int timeToWaitForFurtherBidMs = 10;
        // Futures that are already done return at once, and each unfinished one gets only 10 ms
        // more. The worst case is therefore the timeout plus 10 ms per slow bidder: with a 1000 ms
        // timeout and 3 unfinished bidders, about 1030 ms.
        Pair<Bid, Long> result = future.get(timeToWaitForFurtherBidMs, TimeUnit.MILLISECONDS);
        Bid bid = result.first;
        // A bidder that answers with a null bid is logged as an error and left out of the returned
        // list.
        if (bid != null) {
          bids.add(bid);
          addSuccessEventLog(eventLog, auctionId, bidder.getBidderName(), bid.getPrice(), future.get().second);
        } else {
          addErrorEventLog(eventLog, auctionId, bidder.getBidderName(), "No bid");
        }
      } catch (TimeoutException e) {
        addTimeoutEventLog(eventLog, auctionId, bidder.getBidderName());
        // Passing true interrupts the still-running request, and any bid it produces later is
        // discarded.
        future.cancel(true);
      } catch (Exception e) {
        addExceptionEventLog(eventLog, auctionId, bidder.getBidderName(), e);
      }
    }
    eventLog.saveEvent();
    // The list follows the HashMap's iteration order, not submission or price order.
    return bids;
  }

  /**
   * The price is recorded as CPM cents, and the latency is the per-bidder value measured in the
   * request task.
   */
  protected static void addSuccessEventLog(EventLog eventLog, String auctionId, String bidderName,
                                    double price, long latency) {
    eventLog.addCpmCentsData(bidderName, price);
    eventLog.addLatencyMs(bidderName, latency);
    addExtraData(eventLog, auctionId, bidderName, "success");
    BkLog.d(TAG, bidderName + " succeeded to get a bid. CPM cents: " + price);
  }

  protected static void addTimeoutEventLog(EventLog eventLog, String auctionId, String bidderName) {
    addExtraData(eventLog, auctionId, bidderName, "timeout");
    BkLog.d(TAG, bidderName + " timed out while getting a bid.");
  }

  protected static void addErrorEventLog(EventLog eventLog, String auctionId, String bidderName,
                                  String errorMessage) {
    eventLog.addError(bidderName, errorMessage);
    addExtraData(eventLog, auctionId, bidderName, "error");
    BkLog.d(TAG, bidderName + " failed to get bid.");
  }

  protected static void addExceptionEventLog(EventLog eventLog, String auctionId, String bidderName,
                                      Exception exception) {
    eventLog.addError(bidderName, exception.getMessage());
    addExtraData(eventLog, auctionId, bidderName, "error");
    BkLog.e(TAG, bidderName + " failed to get bid. Got exception", exception);
  }

  /**
   * Every result helper calls this, so the auction ID is added once for each bidder logged.
   */
  protected static void addExtraData(EventLog eventLog, String auctionId, String bidderName,
                                     String result) {
    eventLog.addAuctionId(auctionId);
    eventLog.addResultData(bidderName, result);
  }
}
