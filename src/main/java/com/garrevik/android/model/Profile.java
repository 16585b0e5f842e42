/*
 * Holds a user's filter profile, mapped by key with Gson: an id, the owning user id, a name, a
 * public flag, and lists of categories, sources, tags, word filters and custom feeds. The
 * categories and tags each have a blacklist and a whitelist, and the sources have only a
 * blacklist. Every getter returns the stored value as it is. Unlike Category.getSubCategories, a
 * list whose key was missing from the input comes back null, so callers must check before
 * iterating.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Profile {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("userId")
    @Expose
    private Integer userId;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Boxed, so it can be null; using getPublic's result directly as a boolean then throws a
     * NullPointerException.
     */
    @SerializedName("isPublic")
    @Expose
    private Boolean isPublic;
    /**
     * These are separate from the isInBlacklist and isInWhiteList flags on Category, which are set
     * on their own.
     */
    @SerializedName("categoryBlacklist")
    @Expose
    private List<Category> categoryBlacklist;
    @SerializedName("categoryWhitelist")
    @Expose
    private List<Category> categoryWhitelist;
    @SerializedName("sourceBlacklist")
    @Expose
    private List<Source> sourceBlacklist;
    @SerializedName("tagBlacklist")
    @Expose
    private List<Tag> tagBlacklist;
    @SerializedName("tagWhitelist")
    @Expose
    private List<Tag> tagWhitelist;
    @SerializedName("itemWordFilters")
    @Expose
    private List<ItemWordFilter> itemWordFilters;
    @SerializedName("customFeeds")
    @Expose
    private List<CustomFeed> customFeeds;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public Integer getUserId() { return userId; }
    public void setUserId(Integer userId) { this.userId = userId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Named getPublic, not isPublic, because the field is a Boolean object.
     */
    public Boolean getPublic() { return isPublic; }
    public void setPublic(Boolean aPublic) { isPublic = aPublic; }

    public List<Category> getCategoryBlacklist() { return categoryBlacklist; }
    public void setCategoryBlacklist(List<Category> categoryBlacklist) { this.categoryBlacklist = categoryBlacklist; }

    public List<Category> getCategoryWhitelist() { return categoryWhitelist; }
    public void setCategoryWhitelist(List<Category> categoryWhitelist) { this.categoryWhitelist = categoryWhitelist; }

    public List<Source> getSourceBlacklist() { return sourceBlacklist; }
    public void setSourceBlacklist(List<Source> sourceBlacklist) { this.sourceBlacklist = sourceBlacklist; }

    public List<Tag> getTagBlacklist() { return tagBlacklist; }
    public void setTagBlacklist(List<Tag> tagBlacklist) { this.tagBlacklist = tagBlacklist; }

    public List<Tag> getTagWhitelist() { return tagWhitelist; }
    public void setTagWhitelist(List<Tag> tagWhitelist) { this.tagWhitelist = tagWhitelist; }

    public List<ItemWordFilter> getItemWordFilters() {
        return itemWordFilters;
    }

    public void setItemWordFilters(List<ItemWordFilter> itemWordFilters) {
        this.itemWordFilters = itemWordFilters;
    }

    public List<CustomFeed> getCustomFeeds() { return customFeeds; }
    public void setCustomFeeds(List<CustomFeed> customFeeds) { this.customFeeds = customFeeds; }
}
