/*
 * Builds the JSON request body for a remote auction in the shape {"bidder_data": {remoteName:
 * bidderPayload, ...}}. Only bidders of type InternalAuctionBidderWithNotifier with a known remote
 * name are included; others are logged and skipped. Each included bidder's payload is built for
 * the auction id stored in the Builder.
 */
package com.facebook.biddingkit.remote;

import com.facebook.biddingkit.bidders.Bidder;
import com.facebook.biddingkit.bidders.InternalAuctionBidderWithNotifier;
import com.facebook.biddingkit.gen.biddingConstants;
import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBidderPayloadBuilder {

    private static final String TAG = "RemoteBidderPayloadBuilder";

    protected static JSONObject getPayload(RemoteBidder.Builder builderModel) {
        JSONObject topPayload = new JSONObject();
        try {
            JSONObject payload = new JSONObject();

            for (Bidder bidder: builderModel.getBidders()) {
                if (bidder instanceof InternalAuctionBidderWithNotifier) {
                    InternalAuctionBidderWithNotifier info = (InternalAuctionBidderWithNotifier) bidder;
                    String remoteBidderName = biddingConstants.remoteNameFromBidderName(info.getBidderName());

                    if (remoteBidderName != null) {
                        // Two bidders that map to the same remote name share one key, so the later
                        // one overwrites the earlier.
                        payload.put(remoteBidderName, info.getPayload(builderModel.getAuctionId()));
                    } else {
                        BkLog.d(TAG, "Bidder not supported for remote auction: '" + info.getBidderName() + "'");
                    }
                } else {
                    BkLog.e(TAG, "Cannot construct bidder_data for incompatible bidder: " + bidder.getBidderName());
                }
             }

            // With no eligible bidders this still writes "bidder_data" as an empty object.
            topPayload.put("bidder_data", payload);
        } catch (JSONException e) {
            BkLog.e(TAG, "Creating Remote Payload failed", e);
        }

        BkLog.d(TAG, "Bid request for Remote: " + topPayload.toString());

        return topPayload;
    }
}
