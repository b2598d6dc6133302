/*
 * Builds the JSON bid request from a TapjoyBidder.Builder. The request holds a single impression
 * keyed by the ad format's label, app fields (bundle name, plus app ID, placement and token under
 * ext), device fields, a COPPA flag, the first-price auction type, a test flag and the timeout as
 * tmax. Device and bundle values come from static helpers that return empty strings once
 * enableTestMode has been called. Nothing resets that flag, so it lasts for the rest of the
 * process.
 */
package com.facebook.biddingkit.tapjoy;

import android.os.Build;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.FBAdBidAuctionType;
import com.facebook.biddingkit.gen.TapjoyAdFormat;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TapjoyBidderPayloadBuilder {

    private static final String TAG = "TapjoyBidderPayloadBuilder";

    /**
     * Boolean to handle all getters when in test mode
     */
    private static boolean isTestMode = false;

    protected static JSONObject getPayload(TapjoyBidder.Builder config) {
        JSONObject payload = new JSONObject();
        try {
            payload
                    .put("id", config.getAuctionId())
                    .put("imp", getImpFieldFromFormat(config))
                    .put("app", new JSONObject()
                            .put("bundle", getPackageName())
                            .put("ext", new JSONObject()
                                    .put("sdk_key", config.getAppId())
                                    .put("placement_name", config.getPlacementId())
                                    .put("token", config.getBidToken())
                            ))
                    .put("device", new JSONObject()
                            .put("ifa", getIdfa())
                            .put("lmt", config.getLmt() ? 1 : 0)
                            .put("make", getManufacturer())
                            .put("model", getModel())
                            .put("os", "Android")
                            .put("osv", getRelease())
                    )
                    .put("regs", new JSONObject().put("coppa", config.getCoppa() ? 1 : 0))
                    .put("at", FBAdBidAuctionType.FIRST_PRICE.getValue())
                    .put("test", config.getTestMode() ? 1 : 0)
                    .put("tmax", config.getTimeoutMS());
        } catch (JSONException e) {
            // A JSONException partway through the chain is logged, and the partly filled object is
            // still returned without the keys that were not yet added.
            BkLog.e(TAG, "Creating Tapjoy Bidder Payload failed", e);
        }
        BkLog.d(TAG, "Bid request for Tapjoy: " + payload.toString());
        return payload;
    }

    private static JSONArray getImpFieldFromFormat(TapjoyBidder.Builder builder) throws JSONException {
        JSONArray impField = new JSONArray();
        TapjoyAdFormat format = builder.getAdFormat();
        // The format label becomes the key, so the impression's format object is named by the
        // format and carries its rewarded and skippable flags under ext.
        JSONObject formatField = new JSONObject()
                .put("id", builder.getImpressionId())
                .put("displaymanager", "facebook")
                .put(format.getFormatLabel(), getFormatField(format))
                ;
        impField.put(formatField);

        return impField;
    }

    private static JSONObject getFormatField(TapjoyAdFormat format) throws JSONException {
        return new JSONObject().put("ext", new JSONObject()
                .put("rewarded", format.isRewarded())
                .put("skippable", format.isSkippable()));
    }

    /**
     * In test mode every device and app getter returns an empty string instead of reading the
     * device build fields or the app context.
     */
    private static String getIdfa() {
        if (isTestMode) return "";
        return Utils.getIdfa(BiddingKit.getAppContext());
    }

    private static String getManufacturer() {
        if (isTestMode) return "";
        return Build.MANUFACTURER;
    }

    private static String getModel() {
        if (isTestMode) return "";
        return Build.MODEL;
    }

    private static String getRelease() {
        if (isTestMode) return "";
        return Build.VERSION.RELEASE;
    }

    private static String getPackageName() {
        if (isTestMode) return "";
        return BiddingKit.getAppContext().getPackageName();
    }

    /**
     * The flag is static and one-way, so it affects every later payload built in the process.
     */
    static void enableTestMode() {
        isTestMode = true;
    }
}
