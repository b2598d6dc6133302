/*
 * The answer to one HTTP request: the URL asked, the status and the body as text.
 */
package com.facebook.biddingkit.http.client;

public class HttpResponse {

  private final String mUrl;
  private final int mStatus;
  private final String mBody;

  public HttpResponse(String url, int status, String body) {
    mUrl = url;
    mStatus = status;
    mBody = body;
  }

  public String getUrl() {
    return mUrl;
  }

  public int getStatus() {
    return mStatus;
  }

  public String getBodyAsString() {
    return mBody;
  }
}
