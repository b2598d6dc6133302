package com.doodlemobile.helper;

/**
 * One video config from the game; placement is used by Unity Ads and limits where a slot shows.
 */
public class DAdsConfig {
    public AdsType type;
    public String id;
    public String placement;
}
