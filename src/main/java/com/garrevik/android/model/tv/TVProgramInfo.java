package com.garrevik.android.model.tv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TVProgramInfo {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("timestamp")
    @Expose
    private Integer timestamp;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("ratingImdb")
    @Expose
    private String ratingImdb;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("ratingTomatoes")
    @Expose
    private String ratingTomatoes;
    @SerializedName("linkImdb")
    @Expose
    private String linkImdb;
    @SerializedName("linkTomatoes")
    @Expose
    private String linkTomatoes;
    @SerializedName("linkWikipedia")
    @Expose
    private String linkWikipedia;
    @SerializedName("movie")
    @Expose
    private Boolean movie;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public Integer getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The timestamp
     */
    public void setTimestamp(Integer timestamp) {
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
     *     The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * 
     * @param description
     *     The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return
     *     The ratingTomatoes
     */
    public String getRatingTomatoes() {
        return ratingTomatoes;
    }

    /**
     * 
     * @param ratingTomatoes
     *     The ratingTomatoes
     */
    public void setRatingTomatoes(String ratingTomatoes) {
        this.ratingTomatoes = ratingTomatoes;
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
     *     The linkTomatoes
     */
    public String getLinkTomatoes() {
        return linkTomatoes;
    }

    /**
     * 
     * @param linkTomatoes
     *     The linkTomatoes
     */
    public void setLinkTomatoes(String linkTomatoes) {
        this.linkTomatoes = linkTomatoes;
    }

    /**
     * 
     * @return
     *     The linkWikipedia
     */
    public String getLinkWikipedia() {
        return linkWikipedia;
    }

    /**
     * 
     * @param linkWikipedia
     *     The linkWikipedia
     */
    public void setLinkWikipedia(String linkWikipedia) {
        this.linkWikipedia = linkWikipedia;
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
