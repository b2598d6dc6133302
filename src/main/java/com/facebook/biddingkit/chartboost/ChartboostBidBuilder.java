/*
 * Turns a Chartboost HTTP response into a ChartboostBid while logging the status and elapsed time.
 * It returns null when there is no response or no body.
 */
package com.facebook.biddingkit.chartboost;

import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.HttpStatusCode;
import com.facebook.biddingkit.logging.BkLog;

/**
 * Builds a {@link ChartboostBid} from a {@link HttpResponse}
 */
class ChartboostBidBuilder {

  private static final String TAG = "ChartboostBidBuilder";

  /**
   * Build a bid object from a response
   *
   * @param response http response.
   * @param requestStartTime start time of the request.
   * @return instance of Chartboost bid.
   */
  protected static ChartboostBid get(
      final HttpResponse response, final long requestStartTime) {

    // A null response returns null before any status is read.
    if (response == null) {
      BkLog.d(TAG, "Got empty http response");
      return null;
    }
    // Logged for every non-null response, whatever its status.
    BkLog.d(TAG, getBidderLogMessage(response.getStatus(), requestStartTime));
    // Any non-empty body is parsed regardless of status code; the resulting bid may still hold its
    // defaults if parsing fails.
    if (response.getBodyAsString() != null && !response.getBodyAsString().isEmpty()) {
      BkLog.d(TAG, "Bid response from Chartboost: " + response.getBodyAsString());
      return new ChartboostBid(response);
    }
    // An empty or null body logs the error message mapped from the status code.
    BkLog.e(TAG, HttpStatusCode.getValue(response.getStatus()).getErrorMessage());
    return null;
  }

  /**
   * @param statusCode integer from the http response.
   * @param requestStartTime start time of the request.
   * @return readable log with the timing for the auction.
   */
  private static String getBidderLogMessage(int statusCode, long requestStartTime) {
    StringBuilder logBuilder = new StringBuilder();
    logBuilder.append("Bid request for Chartboost finished. HTTP status: ")
        .append(statusCode)
        .append(". ");
    // requestStartTime must come from currentTimeMillis; for a start of 1000 and a current time of
    // 1350 this logs "Time taken: 350ms".
    logBuilder.append("Time taken: ")
        .append(System.currentTimeMillis() - requestStartTime)
        .append("ms");
    return logBuilder.toString();
  }
}
