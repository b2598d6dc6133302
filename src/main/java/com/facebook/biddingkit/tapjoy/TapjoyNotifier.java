/*
 * Sends the post-auction notice for one auction. Once TapjoyBidder has attached the parsed bid,
 * notifyDisplayWinner takes the bid's win URL if the displayed entry is this bidder and its loss
 * URL otherwise. It fills the URL's macros and issues a GET with a fixed 2000 ms timeout. If no
 * bid is stored, no request is made.
 */
package com.facebook.biddingkit.tapjoy;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.facebook.biddingkit.bidders.LossCode;
import com.facebook.biddingkit.bidders.Notifier;
import com.facebook.biddingkit.http.client.HttpResponse;
import com.facebook.biddingkit.http.util.RequestSender;
import com.facebook.biddingkit.logging.BkLog;
import com.facebook.biddingkit.waterfall.Waterfall;
import com.facebook.biddingkit.waterfall.WaterfallEntry;

class TapjoyNotifier implements Notifier {

    private static final String TAG = "TapjoyNotifier";

    // Endpoint macros:
    private final static String AUCTION_ID = "${AUCTION_ID}";
    private final static String AUCTION_PRICE = "${AUCTION_PRICE}";
    private final static String AUCTION_LOSS_CODE = "${AUCTION_LOSS}";

    private TapjoyBid mBid;
    private String mAuctionID;
    private final int DEFAULT_TIMEOUT_MS = 2000;

    public TapjoyNotifier(String auctionId) {
        mAuctionID = auctionId;
    }

    protected void setBid(TapjoyBid bid) {
        mBid = bid;
    }

    @Override
    public void notifyDisplayWinner(String testSegment, @Nullable WaterfallEntry winner) {
        String url = processUrl(winner);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        HttpResponse httpResponse = RequestSender.get(url, getTimeout());
        BkLog.d(TAG, "Tapjoy notified with http status " +
                (httpResponse == null ? "null" : String.valueOf(httpResponse.getStatus())));
    }

    @Override
    public void notifyBidderWinner(String testSegment, @Nullable Waterfall waterfall) {
        return; // No bidder winner notification method
    }

    protected String processUrl(WaterfallEntry winner) {
        if (mBid == null) {
            return "";
        }

        // Any winner whose entry name is not TapjoyBidder.NAME selects the loss URL, with the loss
        // macro filled with the outbid code.
        String url = winner != null && TapjoyBidder.NAME.equals(winner.getEntryName())
                ? mBid.getNurl()
                : mBid.getLurl().replace(AUCTION_LOSS_CODE, LossCode.OUTBID.getStringValue()); // Report all non-Tapjoy win scenarios as outbid

        // The price macro gets the winning entry's CPM in whole units, so 150 cents becomes "1.5"
        // through Double.toString; with no winner it is left empty. A URL that lacks the macros
        // passes through unchanged.
        return url
                .replace(AUCTION_PRICE, winner == null ? "" : Double.toString(winner.getCPMCents() / 100.0))
                .replace(AUCTION_ID, mAuctionID);
    }

    private int getTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }
}
