package com.facebook.biddingkit.facebook.bidder;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;
import com.facebook.biddingkit.utils.RandomString;
import com.facebook.biddingkit.utils.Utils;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookBidder implements InternalAuctionBidderWithNotifier, BidderWithNotifier {
  private static final String TAG = "FacebookBidder";

  protected final Builder mBidderData;
  protected final FacebookConfig mConfiguration;
  private Map<String, FacebookNotifier> mFacebookNotifiers;

  public static String NAME = "FACEBOOK_BIDDER";

  /**
   * The bidder keeps this Builder itself rather than a copy, so later setter calls or another
   * build call on the same Builder change the requests this bidder sends.
   */
  private FacebookBidder(Builder builder) {
    this.mBidderData = builder;
    // Synchronized because notifiers are added during bid requests and read by notify calls that
    // may run on other threads. Entries are keyed by auction id, so reusing an id replaces the
    // earlier notifier.
    mFacebookNotifiers = Collections.synchronizedMap(new HashMap<>());
    // The global configuration is read once, when the bidder is built.
    mConfiguration = new FacebookConfig(BiddingKit.getConfiguration());
  }

  /**
   * Returns the name of the bidder.
   *
   * @return Bidder name
   */
  @Override
  public String getBidderName() {
    return NAME;
  }

  /**
   * Gets a bid for the specific auction ID
   *
   * @param auctionId Auction ID
   * @return New Facebook bid
   */
  @Override
  public Bid requestBid(String auctionId) {
    // The notifier is registered before the network call so a notify call for this auction id can
    // find it. The stored bid may still be null if the request produced none.
    mFacebookNotifiers.put(auctionId, new FacebookNotifier(auctionId, mConfiguration));
    FacebookBid bid = getFacebookBid(auctionId);
    if (mFacebookNotifiers.containsKey(auctionId)) {
      mFacebookNotifiers.get(auctionId).setFacebookBid(bid);
    } else {
      BkLog.d(TAG, "Failed to find bidder in notifiers list");
    }
    return bid;
  }

  private FacebookBid getFacebookBid(String auctionId) {
    // The same start time stamps the payload and is handed to the bid builder, so the bid is timed
    // from the moment the request was built.
    long startTime = System.currentTimeMillis();
    // A non-null override always wins over the configured bid url.
    String url = mBidderData.mBidUrlOverride != null ? mBidderData.mBidUrlOverride : mConfiguration.getBidUrl();
    String payload = getPayload(auctionId, startTime).toString();
    return FacebookBidBuilder.get(RequestSender.post(url, mBidderData.getTimeoutMS(), payload), startTime);
  }

  /**
   * Returns the JSON bid request payload that will be sent to the bid url.
   *
   * @param auctionId Auction ID to use as the id of the bid request
   * @return JSON bid request payload
   */
  @Override
  public JSONObject getPayload(String auctionId) {
    return getPayload(auctionId, System.currentTimeMillis());
  }

  /**
   * Returns the JSON bid request payload that will be sent to the bid url.
   *
   * @param auctionId Auction ID to use as the id of the bid request
   * @param ts Timestamp of the bid request creation time
   * @return JSON bid request payload
   */
  private JSONObject getPayload(String auctionId, long ts) {
    // The payload reads the auction id from the shared Builder, so another request must not set
    // its own id in between.
    synchronized (mBidderData) {
      mBidderData.setAuctionId(auctionId);
      return FacebookBidderPayloadBuilder.getPayload(mBidderData, ts);
    }
  }

  /**
   * For internal bidding support.
   *
   * @param auctionId Auction ID
   * @return Internal notifier
   */
  public static Notifier getDefaultInternalNotifier(String auctionId) {
    // This notifier carries only the auction id and configuration, with no Builder data.
    return new FacebookNotifier(auctionId, new FacebookConfig(BiddingKit.getConfiguration()));
  }

  @Override
  public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall, String auctionId) {
    // With a null waterfall nothing is notified. A missing notifier means requestBid was never
    // called with this auction id.
    if (waterfall == null) {
      BkLog.e(TAG, "Received null waterfall to notify in bidder winner");
      return;
    }
    FacebookNotifier notifier = mFacebookNotifiers.get(auctionId);
    if (notifier != null) {
      notifier.notifyBidderWinner(testSegment, waterfall);
    } else {
      BkLog.e(TAG, "Facebook Bidder did not get to initialize notifier", new Throwable());
    }
  }

  @Override
  public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winner, String auctionId) {
    if (winner == null) {
      BkLog.e(TAG, "Received null winner entry to notify in display winner");
      return;
    }
    FacebookNotifier notifier = mFacebookNotifiers.get(auctionId);
    if (notifier != null) {
      notifier.notifyDisplayWinner(testSegment, winner);
    } else {
      BkLog.e(TAG, "Facebook Bidder did not get to initialize notifier", new Throwable());
    }
  }

  /**
   * This method will fetch the bid on a background thread, create a FacebookNotifier,
   * call setFacebookBid on the notifier, and set it to the Bid object before returning
   * the callback.
   *
   * @param bidRequestCompletionHandler Callback that receives the bid or the failure
   */
  @Override
  public void retrieveBidWithNotificationCompleted(final BidResponseCallback bidRequestCompletionHandler) {
    MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        // Each call gets a fresh random auction id. Its notifier is attached to the bid and never
        // put in the notifier map, so notifyBidderWinner and notifyDisplayWinner on this bidder
        // will not find it.
        String auctionId = RandomString.get();
        FacebookBid bid = getFacebookBid(auctionId);
        if (bid != null) {
          FacebookNotifier notifier = new FacebookNotifier(auctionId, mConfiguration);
          notifier.setFacebookBid(bid);
          bid.setNotifier(notifier);
        }
        // The callback runs on the executor thread, not the caller's thread.
        handleBidCallback(bidRequestCompletionHandler, bid);
      }
    });
  }

  /**
   * A null bid and a non-success status both go to the failure path; only a bid with a success
   * status reaches handleBidResponse.
   */
  private static void handleBidCallback(BidResponseCallback bidRequestCompletionHandler, FacebookBid bid) {
    if (bid == null) {
      bidRequestCompletionHandler.handleBidResponseFailure("Failed to get a bid");
    } else if (bid.getStatusCode() != HttpStatusCode.SUCCESS) {
      bidRequestCompletionHandler.handleBidResponseFailure("Failed to get a bid with " + bid.getStatusCode() +
          " http status code");
    } else {
      bidRequestCompletionHandler.handleBidResponse(bid);
    }
  }

  /**
   * Builder for the FacebookBidder instance.
   *
   * Developers are able to configure different parameters aspects about their bids, as well as some
   * aspects of the request like timeout.
   *
   * Timeout is the maximum time the bidder will take to get a response. By default timeout is set
   * to what is set as the global timeout.
   */
  public static class Builder {
    protected static final String IMPRESSION_ID = "FB Ad Impression";

    private String mAppId;
    private String mPlacementId;
    @Nullable
    private FacebookAdBidFormat mAdFormat;
    private String mBidToken;
    @Nullable
    private String mBidUrlOverride;
    private String mPlatformId;
    private boolean mTestMode;
    private boolean mCoppa;
    private boolean mLimitedDataUse;

    private FBAdBidAuctionType mAuctionType = FBAdBidAuctionType.FIRST_PRICE;
    /**
     * The global timeout is read when the Builder is created. Later changes to it do not reach
     * this Builder.
     */
    private int mTimeoutMs = BiddingKit.getGlobalTimeoutMs();
    private String mAuctionId;
    private boolean mIsStandalone;

    /**
     * Constructor for the Facebook Bidder builder.
     *
     * @param appId Facebook app id, also used as the default platform id
     * @param placementId Placement id made for the bidding set up
     * @param adFormat Ad format of the placement, may be null
     * @param bidToken Token included with every bid request from the device to the server.
     */
    public Builder(String appId, String placementId, @Nullable FacebookAdBidFormat adFormat, String bidToken) {
      mAppId = appId;
      mPlacementId = placementId;
      mAdFormat = adFormat;
      mBidToken = bidToken;
      // Platform id defaults to the app id. getPlatformId also falls back to the app id if it is
      // later set to null.
      mPlatformId = mAppId;
    }

    /**
     * Set test mode.
     *
     * @param testMode True if test mode (default is false)
     */
    public Builder setTestMode(boolean testMode) {
      mTestMode = testMode;
      return this;
    }

    public Builder setAuctionType(FBAdBidAuctionType auctionType) {
      mAuctionType = auctionType;
      return this;
    }

    public Builder setCoppa(boolean child) {
      mCoppa = child;
      return this;
    }

    public Builder setLimitedDataUse(boolean do_not_sell) {
      mLimitedDataUse = do_not_sell;
      return this;
    }

    public Builder setPlatformId(String platformId) {
      mPlatformId = platformId;
      return this;
    }

    public Builder setAuctionId(String auctionId) {
      mAuctionId = auctionId;
      return this;
    }

    /**
     * Sets the request timeout.
     *
     * @param timeoutMs Timeout in milliseconds, defaults to the global timeout
     */
    public Builder setTimeoutMs(int timeoutMs) {
      mTimeoutMs = timeoutMs;
      return this;
    }

    /**
     * Override bid url
     *
     * @param url Bid url to use instead of the configured one
     */
    protected Builder setBidUrlOverride(@Nullable String url) {
      mBidUrlOverride = url;
      return this;
    }

    protected String getAppId() {
      return mAppId;
    }

    protected String getPlacementId() {
      return mPlacementId;
    }

    @Nullable
    protected FacebookAdBidFormat getAdFormat() {
      return mAdFormat;
    }

    /**
     * Read from the device on every call, not stored.
     */
    protected boolean getLmt() {
      return Utils.getLimitAdTrackingEnabled(BiddingKit.getAppContext());
    }

    protected boolean getTestMode() {
      return mTestMode;
    }

    protected boolean getCoppa() {
      return mCoppa;
    }

    protected boolean getLimitedDataUse() {
      return mLimitedDataUse;
    }

    protected String getPlatformId() {
      return mPlatformId != null ? mPlatformId : mAppId;
    }

    protected FBAdBidAuctionType getAuctionType() {
      return mAuctionType;
    }

    protected String getBidToken() {
      return mBidToken;
    }

    protected int getTimeoutMS() {
      return mTimeoutMs;
    }

    protected String getAuctionId() {
      return mAuctionId;
    }

    protected String getBiddingKitSource() {
      return mIsStandalone ? "standalone" : "auction";
    }

    public Bidder build() {
      // The flag is stored on the shared Builder. Building again with the other method also
      // changes the source reported by bidders built earlier.
      mIsStandalone = false;
      return new FacebookBidder(this);
    }

    public BidderWithNotifier buildWithNotifier() {
      mIsStandalone = true;
      return new FacebookBidder(this);
    }

    protected String getImpressionId() {
      return IMPRESSION_ID;
    }
  }
}
