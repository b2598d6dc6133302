/*
 * Runs a server-side auction as a single task that asks the RemoteBidder for all bids. The whole
 * exchange is bounded by the configured timeout, and the outcome is logged through the helpers
 * inherited from AuctionRunner. On failure or timeout it returns an empty list, so the caller
 * still completes with an unchanged waterfall copy.
 */
package com.facebook.biddingkit.auction;

import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.logging.EventLog;
import com.facebook.biddingkit.remote.RemoteAuctionResult;
import com.facebook.biddingkit.remote.RemoteBid;
import com.facebook.biddingkit.remote.RemoteBidder;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Controls the requesting of all {@link RemoteBid} objects.
 */
class RemoteAuctionRunner extends AuctionRunner {

  private static final String TAG = "RemoteAuctionRunner";

  protected static List<RemoteBid> getRemoteBids(
      final String auctionId,
      final RemoteBidder remoteBidder,
      final AuctionConfig configuration) {
    Future<RemoteAuctionResult> future = MultiAsyncTaskExecutor.SCHEDULED_EXECUTOR.submit(
        new Callable<RemoteAuctionResult>() {
          @Override
          public RemoteAuctionResult call() {
            return remoteBidder.requestBids(auctionId);
          }
        }
    );

    RemoteAuctionResult response = null;
    EventLog eventLog = new EventLog();
    try {
      // One timeout covers the entire round trip, with no extra per-bid grace period as in the
      // local runner.
      response = future.get(configuration.getTimeoutMs(), TimeUnit.MILLISECONDS);
    } catch (ExecutionException | InterruptedException e) {
      BkLog.e(TAG, "An exception occurred when requesting remote bids for auction " + auctionId, e);
      addExceptionEventLog(eventLog, auctionId, remoteBidder.getBidderName(), e);
    } catch (TimeoutException e) {
      future.cancel(true);
      addTimeoutEventLog(eventLog, auctionId, remoteBidder.getBidderName());
      BkLog.d(TAG, "Auction ID: " + auctionId + " timed out after " + configuration.getTimeoutMs() + "ms");
    }

    // The response stays null after an exception or timeout, and also if requestBids returns null.
    if (response == null) {
      eventLog.saveEvent();
      return new LinkedList<>();
    }

    for (Bid bid : response.getBids()) {
      // Every bid gets the same latency because the server returns all bids in a single response.
      addSuccessEventLog(eventLog, auctionId, bid.getBidderName(), bid.getPrice(), response.getLatency());
    }
    eventLog.saveEvent();

    return response.getBids();
  }
}
