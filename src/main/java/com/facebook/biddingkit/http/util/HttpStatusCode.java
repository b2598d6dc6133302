/*
 * The HTTP statuses a bid endpoint answers with, each with the message logged for it.
 */
package com.facebook.biddingkit.http.util;

public enum HttpStatusCode {
  SUCCESS(200, "Bid request succeeded"),
  NO_BID(204, "No bid"),
  BAD_REQUEST(400, "Invalid bid request"),
  TIMEOUT(408, "Bid request timed out"),
  INTERNAL_ERROR(500, "Bid server error"),
  UNKNOWN(-1, "Unknown HTTP status");

  private final int mStatus;
  private final String mErrorMessage;

  HttpStatusCode(int status, String errorMessage) {
    mStatus = status;
    mErrorMessage = errorMessage;
  }

  /**
   * Scans the constants in declaration order. A status with no constant, such as 201 or 404, gives
   * UNKNOWN. So does -1, which HttpURLConnection reports when the reply is not valid HTTP.
   */
  public static HttpStatusCode getValue(int status) {
    for (HttpStatusCode code : values()) {
      if (code.mStatus == status) {
        return code;
      }
    }
    return UNKNOWN;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }
}
