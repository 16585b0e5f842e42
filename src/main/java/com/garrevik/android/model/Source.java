/*
 * Gson fills id and name from the API's source objects. isInBlacklist carries no @SerializedName
 * or @Expose; it is false on each new object until setIsInBlacklist changes it.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * News source; the blacklist flag is UI state and not serialized.
 */
public class Source {

    /**
     * Boxed, so a source without an id reads as null.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;

    private boolean isInBlacklist;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isInBlacklist() { return isInBlacklist; }
    public void setIsInBlacklist(boolean isInBlacklist) { this.isInBlacklist = isInBlacklist; }
}
