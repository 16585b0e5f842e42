/*
 * Gson fills a program from each element of the program list in a channel's now entry, and each
 * getter returns its field unchanged.
 */
package com.garrevik.android.model.tv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A program in the "now" list; timestamp is the start in epoch seconds.
 */
public class Program {

    @SerializedName("id")
    @Expose
    private Long id;
    /**
     * The start is a boxed Integer of seconds. Multiply by 1000L, not 1000, to get milliseconds,
     * because 1500000000 * 1000 overflows int.
     */
    @SerializedName("timestamp")
    @Expose
    private Integer timestamp;
    @SerializedName("title")
    @Expose
    private String title;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Integer getTimestamp() { return timestamp; }
    public void setTimestamp(Integer timestamp) { this.timestamp = timestamp; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
