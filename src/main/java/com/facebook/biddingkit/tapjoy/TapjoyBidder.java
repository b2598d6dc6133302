/*
 * Acts as one bidder in an auction. requestBid posts JSON built from the Builder's settings to the
 * configured bid URL, parses the reply into a TapjoyBid and stores it in a notifier kept for that
 * auction. notifyDisplayWinner later looks that notifier up by auction ID to send the win or loss
 * notice, so requestBid must have run for an auction before its display winner is reported.
 */
package com.facebook.biddingkit.tapjoy;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.Bid;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TapjoyBidder implements InternalAuctionBidderWithNotifier {

    private static final String TAG = "TapjoyBidder";

    /**
     * TapjoyNotifier compares waterfall entry names against this value to tell a win from a loss.
     * It equals the name TapjoyBid reports.
     */
    public static String NAME = "TAPJOY_BIDDER";

    /**
     * This is the same Builder instance the caller configured. getPayload overwrites its auction
     * ID on every call, so it always holds the most recent auction's ID.
     */
    protected final Builder mBidderData;
    protected final TapjoyConfig mConfiguration;
    /**
     * The synchronized wrapper makes single puts and gets atomic. Entries are added once per
     * auction and nothing here removes them.
     */
    private Map<String, TapjoyNotifier> mNotifiers;

    private TapjoyBidder(Builder builder) {
        mBidderData = builder;
        mNotifiers = Collections.synchronizedMap(new HashMap<String, TapjoyNotifier>());
        mConfiguration = new TapjoyConfig(BiddingKit.getConfiguration());
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    @Override
    public Bid requestBid(String auctionID) {
        // The notifier is registered before the blocking request, so a later display-winner call
        // for this auction finds it even when the bid turns out null.
        mNotifiers.put(auctionID, new TapjoyNotifier(auctionID));
        long start = System.currentTimeMillis();
        HttpResponse httpResponse = RequestSender.post(
                mConfiguration.getBidUrl(),
                mBidderData.getTimeoutMS(),
                getPayload(auctionID).toString());

        // bid may be null here. The notifier stores it as-is, its processUrl then returns an empty
        // URL, and no notice is sent.
        TapjoyBid bid = TapjoyBidBuilder.get(httpResponse, start, mBidderData.mPlacementId);
        if (mNotifiers.containsKey(auctionID)) {
            mNotifiers.get(auctionID).setBid(bid);
        } else {
            BkLog.d(TAG, "Failed to find bidder in notifiers list");
        }
        return bid;
    }

    @Override
    public JSONObject getPayload(String auctionID) {
        // Under the Builder's lock, so another request can't set its own ID before this payload
        // reads it.
        synchronized (mBidderData) {
            mBidderData.setAuctionId(auctionID);
            return TapjoyBidderPayloadBuilder.getPayload(mBidderData);
        }
    }

    @Override
    public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winner, String auctionId) {
        if(winner == null) {
            BkLog.e(TAG, "Received null winner entry to notify in display winner");
            return;
        }
        // An auction ID that requestBid never saw is logged with a stack trace instead of failing.
        TapjoyNotifier notifier = mNotifiers.get(auctionId);
        if (notifier != null) {
            notifier.notifyDisplayWinner(testSegment, winner);
        } else {
            BkLog.e(TAG, "Tapjoy Bidder did not get to initialize notifier", new Throwable());
        }
    }

    @Override
    public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall, String auctionId) {
        // there is no notification method for auction win
    }


    /**
     * Collects the app ID, placement, ad format and bid token plus optional flags. build() hands
     * this same instance to the bidder, so setter calls made afterwards still change its requests.
     */
    public static class Builder {

        private static final String IMPRESSION_ID = "Tapjoy Ad Impression";

        private String mAppId, mPlacementId, mAuctionId, mBidToken;
        /**
         * Takes the kit-wide timeout at the moment the Builder is created. It serves both as the
         * HTTP timeout and as tmax in the payload.
         */
        private int mTimeoutMs = BiddingKit.getGlobalTimeoutMs();
        private boolean mCoppa, mTestMode;
        private TapjoyAdFormat mAdFormat;

        public Builder(String appId, String placementId, TapjoyAdFormat adFormat, String token) {
            mAppId = appId;
            mPlacementId = placementId;
            mAdFormat = adFormat;
            mBidToken = token;
        }

        public Builder setTestMode(boolean enabled) {
            mTestMode = enabled;
            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            mTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setCoppa(boolean enabled) {
            mCoppa = enabled;
            return this;
        }

        public Builder setAuctionId(String auctionId) {
            mAuctionId = auctionId;
            return this;
        }

        protected String getAppId() {
            return mAppId;
        }

        protected String getPlacementId() {
            return mPlacementId;
        }

        protected TapjoyAdFormat getAdFormat() {
            return mAdFormat;
        }

        protected boolean getLmt() {
            return Utils.getLimitAdTrackingEnabled(BiddingKit.getAppContext());
        }

        protected boolean getTestMode() {
            return mTestMode;
        }

        protected boolean getCoppa() {
            return mCoppa;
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

        public Bidder build() {
            return new TapjoyBidder(this);
        }

        protected String getImpressionId() {
            return IMPRESSION_ID;
        }
    }
}
