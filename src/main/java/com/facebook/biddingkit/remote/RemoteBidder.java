/*
 * Runs an auction through a remote server and later reports the displayed winner back to it.
 * requestBids posts the payload to the base URL plus "/bks/auction" and parses the reply with
 * RemoteBidsBuilder. It then stores a RemoteNotifier for that auction id, carrying the server's
 * notification data. notifyDisplayWinner must come after requestBids for the same id. It takes
 * that notifier out of the map, so each auction is notified at most once. The Builder is kept as
 * live state, not copied.
 */
package com.facebook.biddingkit.remote;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemoteBidder implements Bidder {
    public static final String NAME = "REMOTE_BIDDER";

    private static final String TAG = "RemoteBidder";

    private static final String ENDPOINT = "/bks/auction";

    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 1000;

    protected final Builder mBidderData;

    // Notifiers by auction id; an entry is removed once its display winner is notified.
    private final Map<String, RemoteNotifier> mRemoteNotifiers;

    private RemoteBidder(Builder bidderData) {
        this.mBidderData = bidderData;
        mRemoteNotifiers = Collections.synchronizedMap(new HashMap<String, RemoteNotifier>());
    }

    public RemoteAuctionResult requestBids(String auctionId) {
        long start = System.currentTimeMillis();
        HttpResponse response =
                RequestSender.post(
                        mBidderData.getAuctionUrlBase() + ENDPOINT,
                        DEFAULT_CONNECTION_TIMEOUT_MS,
                        getPayload(auctionId).toString());

        // The start time is taken before the POST, so the latency reported covers the whole
        // network round trip.
        RemoteAuctionResult result = RemoteBidsBuilder.get(response, start);
        mRemoteNotifiers.put(auctionId, new RemoteNotifier(mBidderData.getAuctionUrlBase(), auctionId, result.getNotificationData()));

        return result;
    }

    @VisibleForTesting
    JSONObject getPayload(String auctionId) {
        // The payload builder reads the auction id from the shared Builder, so it must be written
        // there first; this changes the Builder that the bidder holds. The lock keeps another
        // call's id out between the two.
        synchronized (mBidderData) {
            mBidderData.setAuctionId(auctionId);
            return RemoteBidderPayloadBuilder.getPayload(mBidderData);
        }
    }

    public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry entry, String auctionId) {
        // Returns before touching the map, so a null entry leaves the notifier in place for a
        // later call.
        if (entry == null) {
            BkLog.e(TAG, "Received null winner entry to notify in display winner");
            return;
        }
        RemoteNotifier remoteNotifier = mRemoteNotifiers.remove(auctionId);

        // If remoteNotifier is null, the map was not populated in requestBids for this auction
        if (remoteNotifier == null) {
            BkLog.e(TAG, "Remote Bidder did not get to initialize notifier", new Throwable());
            return;
        }
        remoteNotifier.notifyDisplayWinner(testSegment, entry);
    }

    @Override
    public String getBidderName() {
        return NAME;
    }

    /**
     * Defaults are empty strings and an empty list. build passes this instance itself, so setters
     * called afterwards still change the built bidder.
     */
    public static class Builder {
        private String mAuctionId = "";
        private String mAuctionUrlBase = "";

        private List<Bidder> mBidders = new LinkedList<>();

        public Builder setAuctionId(String auctionId) {
            mAuctionId = auctionId;

            return this;
        }

        public String getAuctionId() {
            return mAuctionId;
        }

        public Builder setAuctionUrlBase(String base) {
            mAuctionUrlBase = base;

            return this;
        }

        public String getAuctionUrlBase() {
            return mAuctionUrlBase;
        }

        public Builder setBidders(List<Bidder> bidders) {
            mBidders = bidders;

            return this;
        }

        public List<Bidder> getBidders() {
            return mBidders;
        }

        public Bidder build() {
            return new RemoteBidder(this);
        }
    }
}
