package com.facebook.biddingkit.auction;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.remote.RemoteBid;
import com.facebook.biddingkit.remote.RemoteBidder;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.facebook.biddingkit.utils.RandomString;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.LinkedList;
import java.util.List;

/**
 * Clients request bids for a single auction by creating builder, adding
 * bidders using {@link Builder#addBidder}, and using one of
 * {@link Auction#startAuction} or {@link Auction#startRemoteAuction} to run the
 * auction. The display winner is passed to {@link Auction#notifyDisplayWinner}.
 */
public class Auction {

  private static final String TAG = "Auction";

  private final AuctionConfig mConfiguration;
  private final String mAuctionId;
  private List<Bidder> mBidderList;
  private @Nullable RemoteBidder mRemoteBidder;
  private String mTestSegment;
  /**
   * Guards single use. startAuction sets it only after its task is queued, while
   * startRemoteAuction sets it before any work. In both cases a second call on the same instance
   * throws.
   */
  private boolean auctionCalled = false;

  private Auction(List<Bidder> bidders) {
    this(bidders, "");
  }

  /**
   * The auction ID is generated once per instance, so every bid request and winner notification
   * from this auction carries the same ID.
   */
  private Auction(List<Bidder> bidders, String testSegment) {
    mBidderList = bidders;
    mAuctionId = RandomString.get();
    mTestSegment = testSegment;
    // Parsing the configuration here can change the global BiddingKit timeout, which affects every
    // auction and not just this one.
    mConfiguration = new AuctionConfig(BiddingKit.getConfiguration());
  }

  /**
   * Runs the auction using the configuration in the Auction and gives the
   * result of the auction to the AuctionListener. Please note that you should
   * not call startAuction more than once for a given instance of Auction.
   */
  public void startAuction(final Waterfall waterfall, final AuctionListener listener) {
    if (auctionCalled) {
      IllegalStateException illegalStateException = new IllegalStateException(
          "You should not call startAuction more than once on a given instance. "
          + "Create a new instance of Auction and run startAuction."
      );
      BkLog.e(TAG, "Failed to get AdvertisingIdClient: ", illegalStateException);
      throw illegalStateException;
    }

    BkLog.d(TAG, "Auction started. Auction ID: " + mAuctionId);

    Runnable task = new Runnable() {
      @Override
      public void run() {
        long startTime = System.currentTimeMillis();
        Waterfall copy = waterfall.createWaterfallCopy();
        // getBids shuffles mBidderList in place and blocks this worker thread for up to the
        // configured timeout.
        for (Bid bid : AuctionRunner.getBids(mAuctionId, mBidderList, mConfiguration)) {
          copy.insert(bid);
        }
        long elapsed = System.currentTimeMillis() - startTime;
        BkLog.d(TAG, "Auction finished after " + elapsed + "ms");

        // Notify the bidders of the winner on the thread pool
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            boolean hasFacebookBidder = false;
            for (Bidder bidder : mBidderList) {
              if (bidder instanceof InternalAuctionBidderWithNotifier) {
                ((InternalAuctionBidderWithNotifier) bidder)
                    .notifyBidderWinner(mTestSegment, copy, mAuctionId);
              }
              if (bidder instanceof FacebookBidder) {
                hasFacebookBidder = true;
              }
            }
            // Even when no FacebookBidder was added, a default notifier for this auction ID is
            // still told the result.
            if (!hasFacebookBidder) {
              FacebookBidder.getDefaultInternalNotifier(mAuctionId)
                  .notifyBidderWinner(mTestSegment, copy);
            }
          }
        });

        // The listener is called on an executor thread, not on the thread that called
        // startAuction.
        listener.onAuctionCompleted(copy);
      }
    };

    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(task);
    auctionCalled = true;
  }

  /**
   * Requests bids from the bidders in your list and collects the bids at your
   * bidding server, which then returns the auction results in the form of one
   * waterfall, which is sent as an argument to onAuctionCompleted.
   */
  public void startRemoteAuction(
      String auctionUrlBase,
      final Waterfall waterfall,
      final AuctionListener listener
  ) {
    // The URL is checked before the single-use flag, so a null or empty URL throws without using
    // up this instance.
    if (TextUtils.isEmpty(auctionUrlBase)) {
      IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
          "For running auction remotely, you have to supply the base URL of"
          + " your bidding server that runs the auction");
      BkLog.e(TAG, "Failed to start remote auction: ", illegalArgumentException);
      throw illegalArgumentException;
    }

    if (auctionCalled) {
      IllegalStateException illegalStateException = new IllegalStateException(
          "You should not call startAuction or startRemoteAuction more than once on a given instance. "
              + "Create a new instance of Auction and run startRemoteAuction."
      );
      BkLog.e(TAG, "Multiple attempts to starting auction: ", illegalStateException);
      throw illegalStateException;
    }
    // The flag is set before any work starts, so a second call fails even while the first is still
    // running.
    auctionCalled = true;

    BkLog.d(TAG, "Remote auction started. Auction ID: " + mAuctionId);

    // Setting mRemoteBidder is what makes notifyDisplayWinner report to the server instead of to
    // each client bidder.
    mRemoteBidder = (RemoteBidder) new RemoteBidder.Builder().setAuctionUrlBase(auctionUrlBase).setBidders(mBidderList).build();
    final RemoteBidder bidder = mRemoteBidder;
    Runnable task = new Runnable() {
      @Override
      public void run() {
        long startTime = System.currentTimeMillis();
        List<RemoteBid> bids = RemoteAuctionRunner.getRemoteBids(
            mAuctionId,
            bidder,
            mConfiguration
        );

        Waterfall copy = waterfall.createWaterfallCopy();
        // Only the first bid's currency is checked. A "priorityInList" bid holds a rank, not a
        // price. The bids are still inserted; the mix is only logged.
        if (!bids.isEmpty() && bids.get(0).getCurrency().equals("priorityInList")
            && waterfall.entries().iterator().hasNext()) {
          BkLog.e(TAG, "Got non-empty waterfall and bids with priorityInList instead of a monetary value. "
              + "Inserting them into the waterfall might cause issues.");
        }
        for (Bid bid : bids) {
          copy.insert(bid);
        }
        long elapsed = System.currentTimeMillis() - startTime;
        BkLog.d(TAG, "Auction finished after " + elapsed + "ms");
        listener.onAuctionCompleted(copy);
      }
    };

    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(task);
  }

  /**
   * Notifies the bidders, or the remote bidder if a remote auction was run,
   * of the display winner.
   * @param displayWinnerEntry the auction winner
   */
  public void notifyDisplayWinner(final WaterfallEntry displayWinnerEntry) {
    Runnable task = new Runnable() {
      public void run() {
        // The route is chosen when the task runs, not when notifyDisplayWinner is called. Before
        // any remote auction it always takes the client path.
        if (mRemoteBidder == null) {
          notifyDisplayWinnerFromClient(displayWinnerEntry);
        } else {
          notifyDisplayWinnerFromServer(displayWinnerEntry);
        }
      }
    };
    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(task);
  }

  // Notifies each bidder of the display winner from the client
  private void notifyDisplayWinnerFromClient(final WaterfallEntry displayWinnerEntry) {
    boolean hasFacebookBidder = false;
    for (Bidder bidder : mBidderList) {
      if (bidder instanceof InternalAuctionBidderWithNotifier) {
        ((InternalAuctionBidderWithNotifier) bidder)
            .notifyDisplayWinner(mTestSegment, displayWinnerEntry, mAuctionId);
      }
      if (bidder instanceof FacebookBidder) {
        hasFacebookBidder = true;
      }
    }
    if (!hasFacebookBidder) {
      FacebookBidder.getDefaultInternalNotifier(mAuctionId)
          .notifyDisplayWinner(mTestSegment, displayWinnerEntry);
    }
  }

  // Notifies the display winner through the remote bidder used by startRemoteAuction
  private void notifyDisplayWinnerFromServer(final WaterfallEntry displayWinnerEntry) {
    mRemoteBidder.notifyDisplayWinner(mTestSegment, displayWinnerEntry, mAuctionId);
  }

  /**
   * Null bidders are dropped. The list is handed to the Auction itself, not copied, so the shuffle
   * during the auction reorders it.
   */
  public static class Builder {
    private List<Bidder> mBidderList;
    private String mTestSegment = "";

    public Builder() {
      mBidderList = new LinkedList<>();
    }

    public Builder addBidder(@Nullable Bidder bidder) {
      if (bidder != null) {
        mBidderList.add(bidder);
      }
      return this;
    }

    public Builder setTestSegment(String testSegment) {
      mTestSegment = testSegment;
      return this;
    }

    public Auction build() {
      return new Auction(mBidderList, mTestSegment);
    }
  }
}
