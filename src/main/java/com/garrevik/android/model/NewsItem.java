/*
 * Describes one row of a news list. It comes in three kinds, each built by its own constructor: an
 * article, a heading or an ad. isHeading and isAd tell the kinds apart, and each constructor
 * leaves the other kinds' fields null or 0. Headings and ads set preloadAdIndex to -1. Nothing can
 * be changed after construction.
 */
package com.garrevik.android.model;

public class NewsItem {

    private String id;
    private String title;
    private String heading;
    private String url;
    private String info;
    private String stats;
    private boolean isHeading;
    private boolean isCustomItem;
    private boolean isAd;
    /**
     * Set only by the ad constructor and 0 otherwise, so check isAd before reading it.
     */
    private int adIndex;
    private int preloadAdIndex;
    private String IABCodeString;

    /**
     * Constructor for news items
     */
    public NewsItem(String id, String title, String url, Boolean isCustomItem, String info, String stats, int preloadAdIndex) {
        this.isHeading = false;
        // A null Boolean counts as false.
        this.isCustomItem = (isCustomItem != null && isCustomItem.booleanValue() == true);
        this.isAd = false;
        this.preloadAdIndex = preloadAdIndex;

        this.id = id;
        this.title = title;
        this.url = url;
        this.info = info;
        this.stats = stats;
    }

    /**
     * Constructor for headings
     */
    public NewsItem(String heading) {
        this.isHeading = true;
        this.isCustomItem = false;
        this.heading = heading;
        this.isAd = false;
        // -1 marks that this row carries no preload ad index.
        this.preloadAdIndex = -1;
    }

    /**
     * Constructor for ads
     */
    public NewsItem(int adIndex, String IABCodeString, String title) {
        this.isHeading = false;
        this.isCustomItem = false;
        this.isAd = true;
        this.adIndex = adIndex;
        this.preloadAdIndex = -1;
        this.IABCodeString = IABCodeString;
        this.title = title;
    }

    // Getters

    public boolean isHeading() {
        return isHeading;
    }

    public boolean isCustomItem() {
        return isCustomItem;
    }

    public boolean isAd() {
        return isAd;
    }

    public int getAdIndex() {
        return adIndex;
    }

    public int getPreloadAdIndex() {
        return preloadAdIndex;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getInfo() {
        return info;
    }

    public String getStats() {
        return stats;
    }

    public String getHeading() {
        return heading;
    }

    public String getIABCodeString() { return IABCodeString; }
}
