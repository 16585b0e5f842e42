package com.garrevik.android.model.tv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A program of a TV category (sports, movies) from the API, and also a row of the category list:
 * either a date heading or a program with its formatted start time. channel is the channel name.
 */
public class TVCategory {

    @SerializedName("id")
    @Expose
    private Long id;
    @SerializedName("timestamp")
    @Expose
    private Long timestamp;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("ratingImdb")
    @Expose
    private String ratingImdb;
    @SerializedName("channel")
    @Expose
    private String channel;

    private String time;

    public boolean isHeading;
    public String heading;

    public TVCategory(String heading) {
        this.isHeading = true;
        this.heading = heading;
    }

    public TVCategory(Long id, String time, String title, String ratingImdb, String channel) {
        this.isHeading = false;
        this.id = id;
        this.time = time;
        this.title = title;
        this.ratingImdb = ratingImdb;
        this.channel = channel;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getRatingImdb() { return ratingImdb; }
    public void setRatingImdb(String ratingImdb) { this.ratingImdb = ratingImdb; }

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
