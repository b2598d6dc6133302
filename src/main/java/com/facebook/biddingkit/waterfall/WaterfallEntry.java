/*
 * One entry of the app's waterfall: its name and its price as CPM in cents.
 */
package com.facebook.biddingkit.waterfall;

public interface WaterfallEntry {

  double getCPMCents();

  String getEntryName();
}
