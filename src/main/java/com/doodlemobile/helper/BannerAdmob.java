package com.doodlemobile.helper;

public class BannerAdmob {

    private static final String[] errorNames={"Internal error","Invalid request","Network error","No fill"};

    // Name of an AdMob error code, for the logs.
    public static String getErrorCode(int code) {
        if(code>=0 && code<errorNames.length) return errorNames[code];
        return "Unknown error";
    }
}
