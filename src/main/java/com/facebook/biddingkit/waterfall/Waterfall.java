/*
 * The app's waterfall of ad sources, ordered by price. The app implements it and hands it to an
 * auction, which inserts the bids into a copy of it.
 */
package com.facebook.biddingkit.waterfall;

import com.facebook.biddingkit.gen.Bid;

public interface Waterfall {

  Waterfall createWaterfallCopy();

  void insert(Bid bid);

  Iterable<WaterfallEntry> entries();
}
