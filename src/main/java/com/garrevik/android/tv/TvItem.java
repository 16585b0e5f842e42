/*
 * Represents one row of a TV listing: either a heading, built with only text and isHeading true,
 * or a programme with id, title, time and imdb, with isHeading false.
 */
package com.garrevik.android.tv;

public class TvItem {

    public int id;
    public String title;
    public String time;
    public String imdb;
    public String heading;
    public boolean isHeading;

    public TvItem(String heading) {
        this.isHeading = true;
        this.heading = heading;
    }

    public TvItem(int id, String title, String time, String imdb) {
        this.isHeading = false;
        this.id = id;
        this.title = title;
        this.time = time;
        this.imdb = imdb;
    }
}
