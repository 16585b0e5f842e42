/*
 * Holds a search reply: a result count and the items, read from the key "items". getSearchItems
 * never returns null.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

    @SerializedName("numberOfResults")
    @Expose
    private Integer numberOfResults;
    @SerializedName("items")
    @Expose
    private List<SearchItem> searchItems;

    public Integer getNumberOfResults() { return numberOfResults; }
    public void setNumberOfResults(Integer numberOfResults) {
        this.numberOfResults = numberOfResults;
    }

    /**
     * A missing list gives a new empty list that is not stored, so adding to it changes nothing
     * here.
     */
    public List<SearchItem> getSearchItems() {
        if (searchItems == null) {
            return new ArrayList<>();
        } else {
            return searchItems;
        }
    }
    public void setSearchItems(List<SearchItem> searchItems) {
        this.searchItems = searchItems;
    }

}
