/*
 * Builds the openRTB bid request a Facebook bidder posts to its bid URL from the bidder's Builder:
 * one impression for the placement and its ad format, the app and platform ids, the bid token,
 * the device's ad tracking flag, the regulation flags, and the kit's own fields under ext.
 */
package com.facebook.biddingkit.facebook.bidder;

import com.facebook.biddingkit.logging.BkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FacebookBidderPayloadBuilder {

  private static final String TAG = "FacebookBidderPayloadBuilder";

  protected static JSONObject getPayload(FacebookBidder.Builder builder, long ts) {
    JSONObject payload = new JSONObject();
    try {
      payload
          .put("id", builder.getAuctionId())
          .put("imp", new JSONArray().put(new JSONObject()
              .put("id", builder.getImpressionId())
              .put("tagid", builder.getPlacementId())
              .putOpt("format", builder.getAdFormat() == null ? null : builder.getAdFormat().name())))
          .put("app", new JSONObject()
              .put("publisher", new JSONObject().put("id", builder.getAppId())))
          .put("device", new JSONObject().put("lmt", builder.getLmt() ? 1 : 0))
          .put("regs", new JSONObject()
              .put("coppa", builder.getCoppa() ? 1 : 0)
              .put("ext", new JSONObject()
                  .put("limited_data_use", builder.getLimitedDataUse() ? 1 : 0)))
          .put("user", new JSONObject().put("buyeruid", builder.getBidToken()))
          .put("ext", new JSONObject()
              .put("platformid", builder.getPlatformId())
              .put("bidding_kit_source", builder.getBiddingKitSource())
              .put("ts", ts))
          .put("at", builder.getAuctionType().getValue())
          .put("test", builder.getTestMode() ? 1 : 0)
          .put("tmax", builder.getTimeoutMS());
    } catch (JSONException e) {
      BkLog.e(TAG, "Creating Facebook Bidder Payload failed", e);
    }
    BkLog.d(TAG, "Bid request for Facebook: " + payload.toString());
    return payload;
  }
}
