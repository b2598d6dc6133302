/*
 * Turns the raw result of a Facebook bid request into a FacebookBid and logs the HTTP status and
 * the time taken. It returns null when there is no response or no body.
 */
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.logging.BkLog;

class FacebookBidBuilder {

  private static final String TAG = "FacebookBidBuilder";

  protected static FacebookBid get(HttpResponse httpResponse, long startTime) {
    if (httpResponse == null) {
      BkLog.d(TAG, "Got empty bid response");
      return null;
    }
    BkLog.d(TAG, "Bid request for Facebook finished. HTTP status: " + httpResponse.getStatus()
        + ". Time taken: " + (System.currentTimeMillis() - startTime) + "ms");
    String responseBody = httpResponse.getBodyAsString();
    if (responseBody == null || responseBody.isEmpty()) {
      BkLog.e(TAG, HttpStatusCode.getValue(httpResponse.getStatus()).getErrorMessage());
      return null;
    }
    BkLog.d(TAG, "Bid response from Facebook: " + responseBody);
    return new FacebookBid(httpResponse);
  }
}
