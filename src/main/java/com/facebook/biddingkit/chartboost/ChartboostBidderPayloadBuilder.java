/*
 * Assembles the JSON bid request sent to Chartboost from the bidder's Builder settings, plus
 * device and app details read through BiddingKit's application context. getPayload calls one
 * helper per top-level section and puts each result under its key. The helpers build nested
 * objects with chained put calls and let JSONException propagate up to getPayload. BiddingKit.init
 * must have run first, since the app and device helpers dereference the stored context.
 */
package com.facebook.biddingkit.chartboost;

import android.os.Build;
import android.util.DisplayMetrics;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.ChartboostAdFormat;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the creation of a Chartboost openRTB bid request.
 */
class ChartboostBidderPayloadBuilder {

  private static final String TAG = "ChartboostBidderPayloadBuilder";

  /**
   * @param builder bidder configuration builder.
   * @param startTime auction's start time in millis.
   * @return Chartboost Bidder Payload
   */
  protected static JSONObject getPayload(ChartboostBidder.Builder builder, long startTime) {
    // If any put throws JSONException, the remaining sections are skipped, but the partly filled
    // object is still logged and returned.
    JSONObject payload = new JSONObject();
    try {
      payload.put("id", builder.getAuctionId());
      payload.put("imp", getImpFieldFromFormat(builder));
      payload.put("app", getAppField(builder));
      payload.put("device", getDeviceField());
      payload.put("user", getUserField(builder));
      // Boolean settings are written as 1 or 0 throughout this request.
      payload.put("test", builder.getTestMode() ? 1 : 0);
      payload.put("at", FBAdBidAuctionType.FIRST_PRICE.getValue());
      // The timeout comes from the builder's setting, not from BiddingKit's global timeout.
      payload.put("tmax", builder.getTimeoutMS());
      payload.put("regs", getRegsField(builder));
    } catch (JSONException e) {
      BkLog.e(TAG, "Creating Chartboost Bidder Payload failed", e);
    }
    BkLog.d(TAG, "Bid request for Chartboost: " + payload.toString());
    return payload;
  }

  private static JSONArray getImpFieldFromFormat(ChartboostBidder.Builder builder)
      throws JSONException {
    // Builds a one-element impression array; putOpt leaves out the video key when getVideoField
    // returns null, and the version key when the builder has none.
    return new JSONArray().put(
        new JSONObject()
            .put("id", "Fb Ad Impression")
            .putOpt("banner", getBannerField(builder))
            .putOpt("video", getVideoField(builder))
            .put("displaymanager", "Chartboost-Android-SDK")
            .putOpt("displaymanagerver", builder.getDisplayManagerVersion())
            .put("instl", builder.getAdFormat().getInstl())
            .put("tagid", builder.getPlacementId())
            .put("bidfloor", 0.1f)
            .put("bidfloorcur", "USD")
            .put("secure", 1)
    );
  }

  /**
   * The banner object is always added, even for video formats, and takes its size, position and
   * placement type from the ad format.
   */
  private static JSONObject getBannerField(ChartboostBidder.Builder builder)
      throws JSONException {
    ChartboostAdFormat adFormat = builder.getAdFormat();
    return new JSONObject()
        .put("w", adFormat.getWidth())
        .put("h", adFormat.getHeight())
        .put("pos", adFormat.getPos())
        .put("topframe", 1)
        .put("api", new JSONArray().put(3))
        .put("ext", new JSONObject().put("placementtype", adFormat.getPlacementType()));
  }

  private static JSONObject getVideoField(ChartboostBidder.Builder builder)
      throws JSONException {
    ChartboostAdFormat adFormat = builder.getAdFormat();
    // Formats without video get null, which makes the impression omit its video entry.
    if (!adFormat.hasVideo()) {
      return null;
    } else {
      // The video size mirrors the banner size, and skip is 1 only when the builder marks the ad
      // skippable.
      return new JSONObject()
          .put("mimes", new JSONArray().put("video/mp4"))
          .put("minduration", builder.getMinVideoDuration())
          .put("maxduration", builder.getMaxVideoDuration())
          .put("protocols", new JSONArray().put(1).put(2).put(3).put(5).put(6))
          .put("w", adFormat.getWidth())
          .put("h", adFormat.getHeight())
          .put("placement", 5)
          .put("linearity", 1) // 1 - Linear
          .put("skip", builder.getSkippable() ? 1 : 0)
          .put("delivery", new JSONArray().put(1).put(2))
          .put("pos", 7)
          .put("companiontype", new JSONArray().put(1).put(2))
          .put("ext", new JSONObject().put("placementtype", adFormat.getPlacementType()));
    }
  }

  private static JSONObject getAppField(ChartboostBidder.Builder builder)
      throws JSONException {
    // Categories are copied in builder order; an empty list yields an empty cat array.
    JSONArray categoryArray = new JSONArray();
    for (String category : builder.getCategories()) {
      categoryArray.put(category);
    }
    // Name and bundle are looked up from the application context on every call rather than taken
    // from the builder.
    return new JSONObject()
        .put("id", builder.getAppId())
        .put("name", Utils.getApplicationName(BiddingKit.getAppContext()))
        .put("bundle", Utils.getBundle(BiddingKit.getAppContext()))
        .put("storeurl", builder.getStoreUrl())
        .put("cat", categoryArray)
        .put("publisher", new JSONObject()
            .put("id", builder.getPublisherId())
            .put("name", builder.getPublisherName())
        );
  }

  /**
   * Collects device details on each request: the user agent system property, the limit-ad-tracking
   * flag, build make and model, screen pixels, locale, carrier, connection type and advertising
   * ID.
   */
  private static JSONObject getDeviceField() throws JSONException {
    DisplayMetrics displayMetrics =
        BiddingKit.getAppContext().getResources().getDisplayMetrics();
    return new JSONObject()
        .put("ua", System.getProperty("http.agent"))
        .put("lmt", Utils.getLimitAdTrackingEnabled(BiddingKit.getAppContext()) ?
            1 : 0)
        .put("devicetype", 1)
        .put("make", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("os", "Android")
        .put("osv", Build.VERSION.RELEASE)
        .put("h", displayMetrics.heightPixels)
        .put("w", displayMetrics.widthPixels)
        .put("language", BiddingKit.getAppContext().getResources().getConfiguration().locale.getLanguage())
        .put("carrier", Utils.getCarrier(BiddingKit.getAppContext()))
        .put("connectiontype", Utils.getConnectionType(BiddingKit.getAppContext()))
        .put("ifa", Utils.getIdfa(BiddingKit.getAppContext()));
  }

  /**
   * Consent sits under user.ext, while GDPR sits under regs.ext next to COPPA.
   */
  private static JSONObject getUserField(ChartboostBidder.Builder builder)
      throws JSONException {
    return new JSONObject().put(
        "ext",
        new JSONObject()
            .put("consent", builder.getConsent() ? 1 : 0)
    );
  }

  private static JSONObject getRegsField(ChartboostBidder.Builder builder)
      throws JSONException {
    return new JSONObject()
        .put("coppa", builder.getCoppa() ? 1 : 0)
        .put("ext", new JSONObject()
            .put("gdpr", builder.getGdpr() ? 1 : 0)
        );
  }
}
