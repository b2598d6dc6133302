/*
 * Acts as one Chartboost bidder in an auction. requestBid posts the openRTB request built from the
 * Builder's settings to the configured bid URL and parses the reply into a ChartboostBid. There is
 * no Chartboost notification endpoint, so both notify calls do nothing.
 */
package com.facebook.biddingkit.chartboost;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.ChartboostAdFormat;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChartboostBidder implements InternalAuctionBidderWithNotifier {

  public static String NAME = "CHARTBOOST_BIDDER";

  /**
   * This is the same Builder instance the caller configured; the auction ID is written to it on
   * every request.
   */
  protected final Builder mBidderData;
  protected final ChartboostConfig mConfiguration;

  private ChartboostBidder(Builder builder) {
    mBidderData = builder;
    mConfiguration = new ChartboostConfig(BiddingKit.getConfiguration());
  }

  @Override
  public String getBidderName() {
    return NAME;
  }

  @Override
  public Bid requestBid(String auctionId) {
    long start = System.currentTimeMillis();
    HttpResponse httpResponse = RequestSender.post(
        mConfiguration.getBidUrl(),
        mBidderData.getTimeoutMS(),
        getPayload(auctionId).toString());
    return ChartboostBidBuilder.get(httpResponse, start);
  }

  @Override
  public JSONObject getPayload(String auctionId) {
    // Under the Builder's lock, so another request can't set its own id before this payload
    // reads it.
    synchronized (mBidderData) {
      mBidderData.setAuctionId(auctionId);
      return ChartboostBidderPayloadBuilder.getPayload(mBidderData, System.currentTimeMillis());
    }
  }

  @Override
  public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall,
      String auctionId) {
    // there is no notification method for auction win
  }

  @Override
  public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winner,
      String auctionId) {
    // there is no notification method for display win
  }

  /**
   * Collects the app ID, placement and ad format plus the optional app, video and consent values
   * of the bid request. build() hands this same instance to the bidder.
   */
  public static class Builder {

    private final String mAppId;
    private final String mPlacementId;
    private final ChartboostAdFormat mAdFormat;
    private String mAuctionId;
    @Nullable
    private String mDisplayManagerVersion;
    private String mStoreUrl = "";
    private String mPublisherId = "";
    private String mPublisherName = "";
    private List<String> mCategories = new ArrayList<>();
    private int mMinVideoDuration;
    private int mMaxVideoDuration;
    private boolean mSkippable;
    private boolean mTestMode;
    private boolean mConsent;
    private boolean mCoppa;
    private boolean mGdpr;
    /**
     * Takes the kit-wide timeout at the moment the Builder is created.
     */
    private int mTimeoutMs = BiddingKit.getGlobalTimeoutMs();

    public Builder(String appId, String placementId, ChartboostAdFormat adFormat) {
      mAppId = appId;
      mPlacementId = placementId;
      mAdFormat = adFormat;
    }

    public Builder setAuctionId(String auctionId) {
      mAuctionId = auctionId;
      return this;
    }

    public Builder setDisplayManagerVersion(@Nullable String displayManagerVersion) {
      mDisplayManagerVersion = displayManagerVersion;
      return this;
    }

    public Builder setStoreUrl(String storeUrl) {
      mStoreUrl = storeUrl;
      return this;
    }

    public Builder setPublisherId(String publisherId) {
      mPublisherId = publisherId;
      return this;
    }

    public Builder setPublisherName(String publisherName) {
      mPublisherName = publisherName;
      return this;
    }

    public Builder setCategories(List<String> categories) {
      mCategories = categories;
      return this;
    }

    public Builder setMinVideoDuration(int minVideoDuration) {
      mMinVideoDuration = minVideoDuration;
      return this;
    }

    public Builder setMaxVideoDuration(int maxVideoDuration) {
      mMaxVideoDuration = maxVideoDuration;
      return this;
    }

    public Builder setSkippable(boolean skippable) {
      mSkippable = skippable;
      return this;
    }

    public Builder setTestMode(boolean testMode) {
      mTestMode = testMode;
      return this;
    }

    public Builder setConsent(boolean consent) {
      mConsent = consent;
      return this;
    }

    public Builder setCoppa(boolean coppa) {
      mCoppa = coppa;
      return this;
    }

    public Builder setGdpr(boolean gdpr) {
      mGdpr = gdpr;
      return this;
    }

    public Builder setTimeoutMs(int timeoutMs) {
      mTimeoutMs = timeoutMs;
      return this;
    }

    protected String getAppId() {
      return mAppId;
    }

    protected String getPlacementId() {
      return mPlacementId;
    }

    protected ChartboostAdFormat getAdFormat() {
      return mAdFormat;
    }

    protected String getAuctionId() {
      return mAuctionId;
    }

    @Nullable
    protected String getDisplayManagerVersion() {
      return mDisplayManagerVersion;
    }

    protected String getStoreUrl() {
      return mStoreUrl;
    }

    protected String getPublisherId() {
      return mPublisherId;
    }

    protected String getPublisherName() {
      return mPublisherName;
    }

    protected List<String> getCategories() {
      return mCategories;
    }

    protected int getMinVideoDuration() {
      return mMinVideoDuration;
    }

    protected int getMaxVideoDuration() {
      return mMaxVideoDuration;
    }

    protected boolean getSkippable() {
      return mSkippable;
    }

    protected boolean getTestMode() {
      return mTestMode;
    }

    protected boolean getConsent() {
      return mConsent;
    }

    protected boolean getCoppa() {
      return mCoppa;
    }

    protected boolean getGdpr() {
      return mGdpr;
    }

    protected int getTimeoutMS() {
      return mTimeoutMs;
    }

    public Bidder build() {
      return new ChartboostBidder(this);
    }
  }
}
