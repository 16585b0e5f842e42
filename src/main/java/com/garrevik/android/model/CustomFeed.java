/*
 * Gson fills this from the API's JSON by the @SerializedName keys, and the getters and setters
 * pass fields through unchanged. Every field is an object type, so a key missing from the body
 * leaves that field null.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's own RSS feed; category is null until one is chosen.
 */
public class CustomFeed {

    /**
     * Boxed, so a feed sent without an id reads as null rather than 0.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("category")
    @Expose
    private Category category;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public Category getCategory() { return category; }
    public void setCategory(Category category) { this.category = category; }
}
