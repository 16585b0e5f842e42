package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Trending tag; name is shown, tag is the value used in queries. The whitelist and header flags
 * are UI state and not serialized.
 */
public class Tag {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("tag")
    @Expose
    private String tag;

    private boolean isInWhiteList;
    private boolean isHeaderItem;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public boolean isInWhitelist() { return isInWhiteList; }
    public void setIsInWhiteList(boolean isInWhiteList) { this.isInWhiteList = isInWhiteList; }

    public boolean isHeaderItem() { return isHeaderItem; }
    public void setIsHeaderItem(boolean isHeaderItem) { this.isHeaderItem = isHeaderItem; }
}
