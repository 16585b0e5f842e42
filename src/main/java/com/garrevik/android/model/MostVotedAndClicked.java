package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One time-span group of the most voted or most clicked lists; the groups come in a fixed order
 * (1, 3, 6, 12, 24 and 48 hours, then the rest).
 */
public class MostVotedAndClicked {

    @SerializedName("items")
    @Expose
    private List<NewApiNewsItem> items;

    /**
     * Never returns null; adding to the returned list when it was unset does not store anything.
     */
    public List<NewApiNewsItem> getItems() {
        if (items == null) {
            return new ArrayList<>();
        } else {
            return items;
        }
    }
    public void setItems(List<NewApiNewsItem> items) { this.items = items; }
}
