/*
 * Turns the raw result of a bid request into a TapjoyBid and logs the HTTP status and the time
 * elapsed since the caller's start timestamp. It returns null when there is no response or the
 * body is null or empty, so callers must treat null as no bid. Otherwise the TapjoyBid constructor
 * does the parsing.
 */
package com.facebook.biddingkit.tapjoy;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.logging.BkLog;

class TapjoyBidBuilder {

    private static final String TAG = "TapjoyBidBuilder";

    protected static TapjoyBid get(HttpResponse httpResponse, long startTime, String placementId) {
        TapjoyBid bid = null;
        if (httpResponse == null) {
            BkLog.d(TAG, "Got empty bid response");
        } else {
            BkLog.d(TAG, getBidderLogMessage(httpResponse.getStatus(), startTime));

            String responseBody = httpResponse.getBodyAsString();
            if (responseBody == null || responseBody.isEmpty()) {
                // With an empty body the status code is the only thing left to report, so the
                // error text is looked up from it.
                BkLog.e(TAG, HttpStatusCode.getValue(httpResponse.getStatus()).getErrorMessage());
            } else {
                BkLog.d(TAG, "Bid response from Tapjoy: " + responseBody);
                bid = new TapjoyBid(httpResponse, placementId);
            }
        }

        return bid;
    }

    private static String getBidderLogMessage(int statusCode, long startTime) {
        return "Bid request for Tapjoy finished. HTTP status: " + statusCode + ". " +
                "Time taken: " + (System.currentTimeMillis() - startTime) + "ms";
    }
}
