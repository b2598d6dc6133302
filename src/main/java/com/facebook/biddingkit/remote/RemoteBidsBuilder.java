/*
 * Turns the HTTP reply of a remote auction into a RemoteAuctionResult and never throws on bad
 * input. A null response, an empty body or malformed JSON each give a result with no bids and
 * empty notification data. Latency is still measured in each case.
 */
package com.facebook.biddingkit.remote;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.logging.BkLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBidsBuilder {
    private static final String TAG = "RemoteBidsBuilder";

    protected static RemoteAuctionResult get(HttpResponse response, long start) {
        // Measured from the caller's start time to the moment parsing begins, so it includes the
        // request and excludes parsing.
        long latency = System.currentTimeMillis() - start;
        List<RemoteBid> bids = new LinkedList<>();
        String notificationData = "";

        if (response == null) {
            BkLog.d(TAG, "Got empty http response from Server");
        } else {
            BkLog.d(TAG, getBidderLogMessage(response.getStatus(), latency));
            String responseBody = response.getBodyAsString();

            if (responseBody == null || responseBody.isEmpty()) {
                BkLog.e(TAG, getBidderErrorMessage(response.getStatus()));
            } else {
                BkLog.d(TAG, "Bid response from Server (" + response.getUrl() + "): " + responseBody);
                try {
                    JSONObject data = new JSONObject(responseBody);
                    // If "bids" parses but the body has no "notification_data", the result keeps
                    // the bids and has empty notification data.
                    bids = parseBidResponse(data);
                    notificationData = parseNotificationDataResponse(data);
                } catch (JSONException e) {
                    BkLog.e(TAG, "Failed to parse response json.", e);
                }
            }
        }

        return new RemoteAuctionResult(notificationData, bids, latency);
    }

    protected static String parseNotificationDataResponse(JSONObject jsonObject) {
        // optString returns an empty string when the key is absent.
        return jsonObject.optString("notification_data");
    }

    protected static List<RemoteBid> parseBidResponse(JSONObject jsonObject) {
        List<RemoteBid> entries = new LinkedList<>();
        try {
            // A missing or non-array "bids" throws here and yields an empty list.
            JSONArray bids = jsonObject.getJSONArray("bids");
            for (int i = 0; i < bids.length(); i++) {
                JSONObject res = bids.getJSONObject(i);
                // Only elements with "is_bidder" true become bids; a missing flag counts as false,
                // so that element is skipped.
                if (res.optBoolean("is_bidder")) {
                    RemoteBid entry = new RemoteBid(res);
                    entries.add(entry);
                }
            }
        } catch (JSONException e) {
            BkLog.e(TAG, "Failed to parse remote bid response", e);
        }
        return entries;
    }

    private static String getBidderLogMessage(int status, long latency) {
        return "Bid request for remote finished. HTTP status: " + status + ". Time taken: " +
                latency + "ms";
    }


    private static String getBidderErrorMessage(int status) {
        return HttpStatusCode.getValue(status).getErrorMessage();
    }
}
