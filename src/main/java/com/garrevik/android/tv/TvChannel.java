/*
 * Holds a channel's numeric id and display name for tabs and cache entries.
 */
package com.garrevik.android.tv;

public class TvChannel {

    public int id;
    public String name;


    public TvChannel(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
