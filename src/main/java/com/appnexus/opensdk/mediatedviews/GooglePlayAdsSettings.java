/*
 * Holds two process-wide static settings, a wait interval defaulting to 120 and a retry count
 * defaulting to 10; the public setters store any value without a range check, while only package
 * or subclass code can read them back.
 */
package com.appnexus.opensdk.mediatedviews;

/**
 * Configuration settings specific to the Google Play DFP SDK.
 */
public class GooglePlayAdsSettings {

    private static long secondPriceWaitInterval = 120L;
    private static int totalRetries = 10;

    protected static long getSecondPriceWaitInterval() {
        return secondPriceWaitInterval;
    }

    public static void setSecondPriceWaitInterval(long secondPriceWaitInterval) {
        GooglePlayAdsSettings.secondPriceWaitInterval = secondPriceWaitInterval;
    }

    protected static int getTotalRetries() {
        return totalRetries;
    }

    public static void setTotalRetries(int totalRetries) {
        GooglePlayAdsSettings.totalRetries = totalRetries;
    }
}
