package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A word (or mark such as "?") that hides matching news items.
 */
public class ItemWordFilter {

    @SerializedName("text")
    @Expose
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
