/*
 * Immutable holder for one remote auction's outcome: the parsed bids, the server's notification
 * data, and the request latency in milliseconds. The bids list is stored as given.
 */
package com.facebook.biddingkit.remote;

import java.util.List;

public class RemoteAuctionResult {
    private final String mNotificationData;
    private final List<RemoteBid> mBids;
    private final long mLatency;

    public RemoteAuctionResult(String notificationData, List<RemoteBid> bids, long latency) {
        mNotificationData = notificationData;
        mBids = bids;
        mLatency = latency;
    }

    public List<RemoteBid> getBids() {
        return mBids;
    }

    public String getNotificationData() {
        return mNotificationData;
    }

    public long getLatency() {
        return mLatency;
    }
}
