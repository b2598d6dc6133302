/*
 * Sends the display-winner notification for one remote auction. It posts to the auction URL plus
 * "/bks/notifyDisplay" with a 2000 ms timeout. The auction id and notification data captured when
 * the auction ran are combined with the winner's clearing price in cents and its entry name.
 * Bidder-level winner notification does nothing for this notifier.
 */
package com.facebook.biddingkit.remote;

import androidx.annotation.VisibleForTesting;

import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class is responsible for sending winner notification results
 *
 */
class RemoteNotifier implements Notifier{
    private static final String TAG = "RemoteNotifier";

    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 2000;

    private static final String ENDPOINT = "/bks/notifyDisplay";
    private final String mAuctionId;
    private final String mRemoteAuctionUrl;
    private final String mNotificationData;

    RemoteNotifier(String remoteAuctionUrl, String auctionId, String notificationData) {
        this.mAuctionId = auctionId;
        this.mRemoteAuctionUrl = remoteAuctionUrl;
        // A null value is stored as an empty string, so the payload always carries
        // "notification_data".
        this.mNotificationData = notificationData == null ? "" : notificationData;
    }

    @Override
    public void notifyDisplayWinner(String testSegment, WaterfallEntry winner) {
        // The test segment is not sent; the payload carries the winner's own entry name.
        RequestSender.post(
                mRemoteAuctionUrl + ENDPOINT,
                DEFAULT_CONNECTION_TIMEOUT_MS,
                buildPayload(winner).toString());
    }

    @Override
    public void notifyBidderWinner(String testSegment, Waterfall waterfall) { /* no-op */ }

    @VisibleForTesting
    JSONObject buildPayload(WaterfallEntry winner) {
        // For auction "a1" and a winner at 150 cents named "X", the body is
        // {"auction_id":"a1","notification_data":…,"clearing_price_cents":150,"name":"X"}.
        JSONObject object= new JSONObject();

        try {
            object.put("auction_id", mAuctionId);
            object.put("notification_data", mNotificationData);
            object.put("clearing_price_cents", winner.getCPMCents());
            object.put("name", winner.getEntryName());
        } catch (JSONException e) {
            BkLog.e(TAG, "Unable to build notification payload", e);
        }

        BkLog.d(TAG, "Notifying payload: " + object.toString());

        return object;
    }
}
