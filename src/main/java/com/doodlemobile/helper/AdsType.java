/*
 * Names each ad network a video config or slot event can come from.
 */
package com.doodlemobile.helper;

public enum AdsType {
    Admob, UnityAds, Vungle, IronSource, Facebook, FacebookBidder
}
