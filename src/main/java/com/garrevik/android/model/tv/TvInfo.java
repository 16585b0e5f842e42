/*
 * Models one row of a TV listing, which is either a heading row or a programme row. Heading rows
 * carry heading text and, when built with a channel id, a drawable path picked from the
 * channel-icon constants and the dark-theme preference. Programme rows carry an id, a display time
 * and a title, with optional IMDb rating, link and movie flag. Gson annotations tie the id,
 * timestamp, title, rating, link and movie fields to the JSON keys of the same names.
 */
package com.garrevik.android.model.tv;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class TvInfo {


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
    @SerializedName("linkImdb")
    @Expose
    private String linkImdb;
    @SerializedName("movie")
    @Expose
    private Boolean movie;

    /**
     * Set only by the heading constructor that takes a channel id; it stays null for every other
     * constructor and is the empty string when the channel has no icon.
     */
    private String iconPath;

	/**
	 * Display time is filled only by the programme constructors and has no JSON key annotation.
	 */
	private String time;

    /**
     * Each constructor sets this flag: true for the two heading constructors, false for the three
     * programme constructors.
     */
    public boolean isHeading;
    public String heading;
	
	/**
	 * Leaves iconPath null, so getIconPath returns null here rather than the empty string.
	 */
	public TvInfo(String text){
		this.isHeading = true;
        this.heading = text;
	}

    /**
     * Reads shared preferences through Garrevik.getAppContext(), so it needs that application
     * context to exist already.
     */
    public TvInfo(String heading, int channelId) {
        this.isHeading = true;
        this.heading = heading;
        this.iconPath = solveTVChannelIcon(channelId);
    }


    private String solveTVChannelIcon(int channelId) {

        String iconPath = "";
        // These lists are typed List<Integer>, so contains boxes channelId and compares by value.
        List<Integer> idList = Arrays.asList(Constants.CHANNELS_WITH_ICONS);
        List<Integer> idListNega = Arrays.asList(Constants.CHANNELS_WITH_NEGA_ICONS);

        if(idList.contains(channelId)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Garrevik.getAppContext());
            // When the preference has never been saved, dark theme counts as on.
            boolean prefDarkTheme = preferences.getBoolean("pref_dark_theme", true);

            // The nega list is checked only inside the outer branch, so a channel found in the
            // nega list alone still gets no icon.
            if(prefDarkTheme && idListNega.contains(channelId)) {
                iconPath = "@drawable/tv_" + String.valueOf(channelId) + "_nega";

            } else {
                iconPath = "@drawable/tv_" + String.valueOf(channelId);
            }
        } else {
            iconPath = "";
        }
        return iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Rating, link and movie stay null with this constructor.
     */
    public TvInfo(Long id, String time, String title) {
        this.isHeading = false;
		this.id = id;
		this.time = time;
		this.title = title;

	}

	/**
	 * The primitive movie argument is boxed, so this constructor never leaves movie null.
	 */
	public TvInfo(Long id, String time, String title, String ratingImdb, String linkImdb, boolean movie) {
		this.isHeading = false;
		this.id = id;
		this.time = time;
		this.title = title;
		this.ratingImdb = ratingImdb;
		this.linkImdb = linkImdb;
		this.movie = movie;
    }

    /**
     * Sets the rating but leaves linkImdb and movie null.
     */
    public TvInfo(Long id, String time, String title, String ratingImdb) {
        this.isHeading = false;
        this.id = id;
        this.time = time;
        this.title = title;
        this.ratingImdb = ratingImdb;
    }

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

    /**
     * heading is also a public field, so callers may read or change it directly as well.
     */
    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Long getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The timestamp
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The ratingImdb
     */
    public String getRatingImdb() {
        return ratingImdb;
    }

    /**
     * 
     * @param ratingImdb
     *     The ratingImdb
     */
    public void setRatingImdb(String ratingImdb) {
        this.ratingImdb = ratingImdb;
    }

    /**
     * 
     * @return
     *     The linkImdb
     */
    public String getLinkImdb() {
        return linkImdb;
    }

    /**
     * 
     * @param linkImdb
     *     The linkImdb
     */
    public void setLinkImdb(String linkImdb) {
        this.linkImdb = linkImdb;
    }

    /**
     * 
     * @return
     *     The movie
     */
    public Boolean getMovie() {
        return movie;
    }

    /**
     * 
     * @param movie
     *     The movie
     */
    public void setMovie(Boolean movie) {
        this.movie = movie;
    }


	
}
